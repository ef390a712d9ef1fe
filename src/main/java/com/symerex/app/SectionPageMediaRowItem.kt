package com.symerex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Item content that shows one media entry of the section as a [MediaRow]. */
class SectionPageMediaRowItem(
    private val items: List<Media>,
    private val state: OceanState,
    private val model: OceanModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        MediaRow(item, state, model)
    }
}
