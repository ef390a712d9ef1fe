/*
 * Draws the category chip at a lazy-list index, selected when its label equals category, and
 * reports taps through selectFilter.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CategoryItemsContent(
    private val items: List<String>,
    private val category: String,
    private val selectFilter: (String?) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[it]
        Category(
            label = item,
            selected = category == item,
            onClick = { selectFilter(item) },
        )
    }
}
