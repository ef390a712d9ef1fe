package com.symerex.app

/**
 * FEATURED and FAVORITES share Symbol.STAR, so only the title tells them apart.
 */
private enum class TvShortcut(val title: String, val icon: Symbol) {
    FEATURED("Destacados", Symbol.STAR),
    SPORTS("Deportes", Symbol.TV),
    PREMIERES("Estrenos", Symbol.FILM),
    FAVORITES("Favoritos", Symbol.STAR)
}
