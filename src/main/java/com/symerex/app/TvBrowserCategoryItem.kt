/*
 * Renders one category choice for each list index. It looks up the label and marks it selected
 * when it equals the current category. On click, it hands the category state, focus flag, grid,
 * stored scope and label to tvBrowserSelectCategory.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class TvBrowserCategoryItem(
    private val items: List<String>,
    private val category: MutableState<String>,
    private val focusCategory: MutableState<Boolean>,
    private val kind: MediaKind,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val label = items[index]
        // this.scope is the stored CoroutineScope, not the LazyItemScope parameter of the same
        // name.
        TvChoice(label, tvBrowserCategory(category) == label) { tvBrowserSelectCategory(kind, this.scope, category, focusCategory, grid, label) }
    }
}
