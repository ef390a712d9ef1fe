package com.symerex.app

/** Catalog shelves, each with its title and an optional media kind. */
enum class Shelf(val title: String, val kind: MediaKind?) {
    /**
     * HOME and FAVORITES carry a null kind, tied to no single media kind.
     */
    HOME("Inicio", null),
    LIVE("LIVE", MediaKind.LIVE),
    MOVIES("Películas", MediaKind.MOVIE),
    SERIES("Series", MediaKind.SERIES),
    FAVORITES("Mi perfil", null),
}
