/*
 * Draws one guide row for items[index], whose click opens that item with the shown list as its
 * channels.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GuideItemContent(
    index: Int,
    items: List<Media>,
    state: OceanState,
    model: OceanModel,
    active: Boolean,
    shown: List<Media>,
) {
    // Index must lie within items.
    val item = items[index]
    GuideRow(
        item, state, model, active, true,
        onClick = OpenItemAction(model, item, shown)
    )
}
