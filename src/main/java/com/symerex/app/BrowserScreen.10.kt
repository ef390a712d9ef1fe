package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Inset = 20.dp

// Pages of up to three posters; short pages are filled with spacers, and
// dot indicators are shown when there is more than one page.
@Composable
private fun FeaturedPosters(items: List<Media>, model: OceanModel) {
    // Items are split into pages of three. For example, seven items give pages of 3, 3 and 1. An
    // empty list gives zero pages, so no posters and no dots are shown.
    val pairs = items.chunked(3)
    // The page count is read through the lambda, so it follows `pairs` after recomposition.
    val pagerState = rememberPagerState(pageCount = { pairs.size })

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HorizontalPager(
            state = pagerState,
            contentPadding = PaddingValues(horizontal = Inset),
        ) { page ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pairs[page].forEach { media ->
                    val cardShape = RoundedCornerShape(12.dp)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(2f / 3f)
                            .clip(cardShape)
                            .border(1.dp, border, cardShape)
                            .semantics { contentDescription = media.title }
                            .clickable(role = Role.Button) { model.open(media) },
                    ) {
                        Artwork(
                            media,
                            modifier = Modifier.fillMaxSize(),
                            true,
                        )
                        // The title is drawn only when there is no artwork, so a poster without an
                        // image can still be identified.
                        if (media.artwork == null) {
                            Text(
                                media.displayTitle,
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(8.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Each spacer takes the weight of a missing card, so cards on a short page stay
                // one third wide. Without them, a single card on the last page would stretch
                // across the whole row.
                repeat(3 - pairs[page].size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
        if (pairs.size > 1) {
                Row(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (i in pairs.indices) {
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .background(
                                    color = if (pagerState.currentPage == i) accent else muted.copy(alpha = 0.5f),
                                    shape = CircleShape,
                                )
                        )
                    }
                }
        }
    }
}
