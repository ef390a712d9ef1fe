package com.symerex.app

/**
 * Each kind holds a display label, a path and a command.
 */
enum class MediaKind(val label: String, val path: String, val command: String) { LIVE("En vivo", "live", "live"), MOVIE("Películas", "movie", "vod"), SERIES("Series", "series", "series") }
