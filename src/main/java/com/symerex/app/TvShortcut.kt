/*
 * Fixed TV shortcuts, each with a Spanish title, a symbol and a description; two share the star
 * symbol.
 */
package com.symerex.app

enum class TvShortcut(val title: String, val icon: Symbol, val description: String) {
    FEATURED("Destacados", Symbol.STAR, "Canales destacados"),
    SPORTS("Deportes", Symbol.TV, "Canales deportivos"),
    PREMIERES("Estrenos", Symbol.FILM, "Películas recientes"),
    FAVORITES("Favoritos", Symbol.STAR, "Tu biblioteca")
}
