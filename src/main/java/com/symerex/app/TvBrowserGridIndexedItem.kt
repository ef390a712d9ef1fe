/*
 * Draws a 190dp-wide media tile for each index, and only the tile at index 0 receives the
 * firstCard focus requester. While the focus-category flag is set, index 0 also moves focus to
 * that first card and then clears the flag.
 */
package com.symerex.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

private class TvBrowserGridIndexedItem(
    private val items: List<Media>,
    private val state: OceanState,
    private val model: OceanModel,
    private val firstCard: FocusRequester,
    private val focusCategory: MutableState<Boolean>,
    private val category: MutableState<String>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        TvMediaTile(items[index], state, model, Modifier.width(190.dp), if (index == 0) firstCard else null, false)
        if (index == 0 && tvBrowserFocusCategory(focusCategory)) {
            val resetKey = tvBrowserCategory(category)
            // Keyed on the current category, so the effect restarts whenever the category changes
            // while the flag is set. Clearing the flag afterwards makes later compositions skip
            // this block.
            LaunchedEffect(resetKey) {
                firstCard.requestFocus()
                tvBrowserSetFocusCategory(focusCategory, false)
            }
        }
    }
}
