/*
 * Groups a season's episodes under its number, kept as a string.
 */
package com.symerex.app

data class Season(
    val number: String,
    val episodes: List<Episode>,
)
