/*
 * Draws the Media at items[index] as a grid tile and passes the whole entries list to TvMediaTile
 * as its channels, separately from items.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class TvBrowserGridItem(
    private val items: List<Media>,
    private val state: OceanState,
    private val model: OceanModel,
    private val entries: List<Media>,
) {
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) =
        TvMediaTile(items[index], state, model, channels = entries)
}
