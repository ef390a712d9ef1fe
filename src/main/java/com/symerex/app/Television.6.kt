package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun selectCategory(
    kind: MediaKind,
    scope: CoroutineScope,
    gridState: LazyGridState,
    selectedCategory: MutableState<String?>,
    filterVisible: MutableState<Boolean>,
    category: String?
) {
    // Choosing the category already selected does nothing, so the grid keeps its scroll position
    // and the filter stays as it is.
    if (category == selectedCategory.value) return
    selectedCategory.value = category
    filterVisible.value = category != null && (kind == MediaKind.MOVIE || kind == MediaKind.SERIES)
    // scrollToItem suspends, so it runs in a coroutine and returns the grid to its top after each
    // category change.
    scope.launch { gridState.scrollToItem(index = 0) }
}

private fun LazyListScope.categoryRow(
    kind: MediaKind,
    categories: List<String>,
    selectedCategory: MutableState<String?>,
    filterVisible: MutableState<Boolean>,
    gridState: LazyGridState,
    scope: CoroutineScope,
    allFirstRequester: FocusRequester
) {
    item {
        TvChoice(
            text = "Todos",
            selected = selectedCategory.value == null,
            modifier = Modifier.focusRequester(allFirstRequester),
            onClick = {
                selectCategory(kind, scope, gridState, selectedCategory, filterVisible, null)
            }
        )
    }
    // Category names are the keys, so a duplicate name makes the lazy list throw.
    items(categories, key = { it }) { category ->
        TvChoice(
            text = category,
            selected = selectedCategory.value == category,
            onClick = {
                selectCategory(kind, scope, gridState, selectedCategory, filterVisible, category)
            }
        )
    }
}

private fun androidx.compose.foundation.lazy.grid.LazyGridScope.vodGrid(
    visible: List<Media>,
    gridItems: List<Media>,
    kind: MediaKind,
    settings: OceanState,
    model: OceanModel,
    filterVisible: MutableState<Boolean>,
    selectedCategory: MutableState<String?>
) {
    if (visible.isNotEmpty()) {
        // The carousel spans the full grid width and is added only when there are items to show.
        item(key = "vod-carousel", span = { GridItemSpan(maxLineSpan) }) {
            val title = selectedCategory.value
                ?: if (kind == MediaKind.MOVIE) "Películas destacadas" else "Series destacadas"
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 21.sp,
                    modifier = Modifier.semantics { heading() }
                )
                val selectedKey = selectedCategory.value
                // Keying on kind and category rebuilds the row when either changes, giving a new
                // FocusRequester bound to the new first cover.
                key(kind, selectedKey) {
                    val coverFirstRequester = remember { FocusRequester() }
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Media ids must be unique within visible, or the row throws.
                        itemsIndexed(visible, key = { _, media -> media.id }) { index, item ->
                            CoverCard(
                                item = item,
                                onClick = { model.open(item) },
                                modifier = Modifier
                                    .width(130.dp)
                                    .focusProperties {
                                        // El foco lateral no sale de la fila.
                                        right = FocusRequester.Cancel
                                        left = FocusRequester.Cancel
                                    }
                                    .then(
                                        if (index == 0)
                                            Modifier.focusRequester(coverFirstRequester)
                                        else Modifier
                                    )
                            )
                        }
                    }
                }
            }
        }
    }

    // Media ids must be unique within gridItems, or the grid throws.
    items(gridItems, key = { it.id }) { item ->
        CoverCard(
            item = item,
            onClick = { model.open(item) }
        )
    }
}
