/*
 * Holds the app's whole screen state as one immutable data class, with defaults for a fresh start,
 * plus values derived from the active source and catalog.
 */
package com.symerex.app

data class OceanState(
    val saved: SavedSources = SavedSources(),
    val catalog: Catalog = Catalog(),
    val favorites: Set<String> = emptySet(),
    val shelf: Shelf = Shelf.HOME,
    val page: Page = Page.Browser,
    val loading: Boolean = true,
    val loadingRemainingCatalog: Boolean = false,
    val restored: Boolean = false,
    val notice: String? = null,
    val editError: String? = null,
    val previewId: String? = null,
    val pinnedChannels: Map<String, String> = emptyMap(),
    val livePreviewMuted: Boolean = false,
    // True when the current catalog is the demo.
    val demo: Boolean = false,
    // Adult (+18) areas unlocked in this session only, behind their own PIN.
    val adultUnlocked: Boolean = false,
    val adultPINConfigured: Boolean = false,
    val adultError: String? = null,
) {
    /**
     * Adult items stay hidden until adultUnlocked is set; the catalog itself keeps them either
     * way.
     */
    val visibleItems: List<Media>
        get() = if (adultUnlocked) catalog.items else catalog.items.filterNot { it.isAdult }

    /**
     * Each part is length-prefixed so parts cannot run together: "ab","c" gives 2:ab1:c, while
     * "a","bc" gives 1:a2:bc. With no active source, its three parts become 0:.
     */
    fun mediaKey(item: Media): String = listOf(
        saved.active?.mode?.name.orEmpty(), saved.active?.accountUrl()?.toString().orEmpty(),
        saved.active?.username.orEmpty(), item.id,
    ).joinToString("") { "${it.length}:$it" }
}
