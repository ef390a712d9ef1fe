/*
 * Renders one cell of the results grid. It looks up the media by index, draws it as a tile, and
 * attaches the shared FocusRequester only to the cell whose id equals firstId. That same cell also
 * requests focus once searching is false.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

@Composable
fun LazyGridItemScope.TvHomeResultsItem(
    index: Int,
    items: List<Media>,
    state: OceanState,
    model: OceanModel,
    firstResult: FocusRequester,
    entries: List<Media>,
    searching: Boolean,
    firstId: String?,
) {
    val media = items[index]
    // A null firstId matches no media id, so no tile gets the requester and no focus request is
    // made.
    TvMediaTile(
        media,
        state,
        model,
        focusRequester = if (firstId == media.id) firstResult else null,
        channels = entries,
    )
    // Focus the first result when it appears, unless a search is still running.
    if (!searching && firstId == media.id) {
        // The effect restarts only when firstId changes, because remember keeps the second key the
        // same object across recompositions.
        LaunchedEffect(firstId, remember { TvHomeResultsFocusFirst(firstResult) })
    }
}
