package com.symerex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun CatalogCarousel(
    title: String,
    items: List<Media>,
    selectedId: String?,
    onSelectedIdChange: (String?) -> Unit,
    onOpen: (Media) -> Unit,
    card: @Composable (Media, Boolean) -> Unit,
) {
    if (items.isEmpty()) return
    val list = items.distinctBy { presentedItemId(it) }
    val pageCount = min(CAROUSEL_MAX_ITEMS, list.size)
    // With five or more items the pager loops: it starts at page pageCount so there are pages to
    // the left, and page % pageCount maps back to an item. With 8 items it starts at page 8 (item
    // 0), and one swipe left reaches page 7 (item 7).
    val initialPage = remember(list) { if (pageCount >= 5) pageCount else list.indices.maxOf { it } * 200 }
    val state = rememberPagerState(
        initialPage = initialPage,
        pageCount = { if (pageCount >= 5) Int.MAX_VALUE else pageCount },
    )
    // Holds the last settled page already handled, so the filters below skip the start page. It
    // resets whenever the list changes.
    var settledPage by remember(list) { mutableStateOf(initialPage) }
    val scope = rememberCoroutineScope()

    // This restarts when the selection changes. With nothing selected, a settled page becomes the
    // selection after 420 ms, so fast swipes don't select each page they pass. With an item
    // selected, settling on another page clears the selection at once.
    androidx.compose.runtime.LaunchedEffect(state, selectedId, list) {
        if (selectedId == null) {
            snapshotFlow { state.settledPage }
                .distinctUntilChanged()
                .debounce(420)
                .filter { it != settledPage }
                .collect { page ->
                    settledPage = page
                    onSelectedIdChange(list[page % pageCount].id)
                }
        } else {
            snapshotFlow { state.settledPage }
                .distinctUntilChanged()
                .filter { it != settledPage }
                .collect { page ->
                    settledPage = page
                    onSelectedIdChange(null)
                }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        if (title.isNotBlank()) {
            Text(
                title,
                color = OceanText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(start = 26.dp, bottom = 16.dp),
            )
        }
        HorizontalPager(
            state = state,
            // Clicking the carousel toggles the selection of the settled item.
            modifier = Modifier.fillMaxWidth().clickable {
                onSelectedIdChange(if (selectedId == null) list[state.settledPage % pageCount].id else null)
            },
            contentPadding = PaddingValues(start = 12.dp, end = 170.dp),
            pageSpacing = 18.dp,
            verticalAlignment = Alignment.Top,
            beyondViewportPageCount = 2,
            key = { page -> "$page:${list[page % pageCount].id}" },
        ) { page ->
            val isSettled = page == state.settledPage
            Box(contentAlignment = Alignment.TopStart) {
                card(list[page % pageCount], isSettled)
                // Covers cards that are not settled, so tapping a neighbour scrolls to it instead
                // of reaching the pager's toggle click.
                if (!isSettled) {
                    Box(
                        Modifier.matchParentSize().clickable {
                            scope.launch {
                                state.animateScrollToPage(page, pageOffsetFraction = 0f)
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun OceanNetLogo(modifier: Modifier = Modifier.size(94.dp, 47.dp)) {
    Image(
        painter = painterResource(R.drawable.oceannet_wordmark),
        contentDescription = "OceanNet",
        modifier = modifier.clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.Fit,
    )
}
