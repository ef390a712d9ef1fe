package com.symerex.app

import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Selects the group's key as the filter. */
private class SectionPageSelectFilterAction(private val selectFilter: (String) -> Unit, private val key: String) : () -> Unit {
    /**
     * Passes the stored group key to selectFilter on each click.
     */
    override fun invoke() = selectFilter(key)
}

/** Row content of a group: one poster card per media entry, keyed by id. */
private class SectionPageRowContent(
    private val list: List<Media>,
    private val state: OceanState,
    private val model: OceanModel,
) : (LazyListScope) -> Unit {
    /**
     * Keys each poster by media id, so item state follows an entry when the list reorders. Ids
     * must be unique within a group, because LazyRow throws on duplicate keys.
     */
    override fun invoke(scope: LazyListScope) = scope.items(list, key = { it.id }) { PosterCard(it, state, model) }
}

// The "Ver todo" label of the group header.
private val SectionPageSeeAllLabel: @Composable RowScope.() -> Unit = { Text("Ver todo") }

/** Item content for one titled group: a header row and a snapping horizontal list of its media. */
class SectionPageRowGroupItem(
    private val items: List<Map.Entry<String, List<Media>>>,
    private val state: OceanState,
    private val model: OceanModel,
    private val selectFilter: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each group is a map entry: its key is both the heading text and the value given to
        // selectFilter, and its value is the media list.
        val group = items[index]
        val key = group.key
        val list = group.value
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Inset),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = key,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                // Only larger groups offer a shortcut to the filtered view
                if (list.size > 10) {
                    // A group of 11 entries shows the button, and one of exactly 10 does not. The
                    // action is remembered per selectFilter and key.
                    TextButton(
                        onClick = remember(selectFilter, key) { SectionPageSelectFilterAction(selectFilter, key) },
                    ) {
                        SectionPageSeeAllLabel()
                    }
                }
            }
            // Each group item creates its own list state, so every group keeps its own horizontal
            // scroll position.
            val listState = rememberLazyListState()
            // Flings settle with an item aligned to the start edge, and use the same state as the
            // LazyRow.
            val snapFlingBehavior = rememberSnapFlingBehavior(listState, SnapPosition.Start)
            // Rebuilt only when the list, state or model changes.
            val content = remember(list, state, model) { SectionPageRowContent(list, state, model) }
            LazyRow(
                state = listState,
                contentPadding = PaddingValues(horizontal = Inset),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                flingBehavior = snapFlingBehavior,
                content = content,
            )
        }
    }
}
