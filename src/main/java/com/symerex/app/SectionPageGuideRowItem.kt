/*
 * Renders the item at a given index as an active GuideRow. Its click action is built from the
 * model, that item and the separate filtered list.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Item content that shows one channel of the filtered list as a [GuideRow]. */
class SectionPageGuideRowItem(
    private val items: List<Media>,
    private val state: OceanState,
    private val model: OceanModel,
    private val filtered: List<Media>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on model, item and filtered, remember keeps the same OpenItemAction across
        // recompositions until one of them changes, so GuideRow gets a stable onClick.
        val onClick = remember(model, item, filtered) { OpenItemAction(model, item, filtered) }
        GuideRow(
            media = item,
            state = state,
            model = model,
            active = true,
            onClick = onClick,
        )
    }
}
