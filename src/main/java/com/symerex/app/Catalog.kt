/*
 * Immutable snapshot of media items, unavailable kinds and an optional featured selection.
 */
package com.symerex.app

data class Catalog(
    val items: List<Media> = emptyList(),
    val unavailable: Set<MediaKind> = emptySet(),
    val featured: FeaturedSelection? = null,
)
