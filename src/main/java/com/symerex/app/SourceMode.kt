/*
 * Names the two kinds of source; Source.displayName falls back to the label.
 */
package com.symerex.app

enum class SourceMode(val label: String) {
    XTREAM("Xtream Codes"),
    /**
     * Only in this mode does baseUrl keep the full path and query.
     */
    M3U("M3U")
}
