package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

private val Inset = 20.dp

// A horizontal pager of media cards with a pin control and a page indicator.
@Composable
private fun CatalogCarousel(
  title: String,
  items: List<Media>,
  autoAdvance: Boolean = false,
  pinnedChannel: String? = null,
  onPin: ((String?) -> Unit)? = null,
  card: @Composable (Media, Boolean) -> Unit
) {
  val realCount = items.size
  val loop = realCount > 1
  val ids = remember(items) { items.map { it.id } }
  // This is -1 when nothing is pinned or the pinned id is absent, so the start page falls back to
  // the first item.
  val pinnedIndex = ids.indexOf(pinnedChannel)
  // With looping, the items repeat three times and the middle copy starts here.
  val center = if (loop) realCount else 0
  // With looping, four items give twelve pages; the middle copy covers pages 4 to 7.
  val pageCount = if (loop) realCount * 3 else realCount
  val pagerState = rememberPagerState(
    initialPage = center + pinnedIndex.coerceAtLeast(0),
    pageCount = { pageCount }
  )
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val scope = rememberCoroutineScope()
  // The long-running collector below reads the latest pin and callback through these without being
  // restarted.
  val currentPinnedChannel by rememberUpdatedState(pinnedChannel)
  val currentOnPin by rememberUpdatedState(onPin)
  LaunchedEffect(ids) {
    pagerState.scrollToPage(center + pinnedIndex.coerceAtLeast(0))
    // A pin that no longer matches any item is cleared.
    if (pinnedIndex < 0 && currentPinnedChannel != null) currentOnPin?.invoke(null)
    if (onPin != null) {
      // drop(1) skips the page already settled when collection starts, so only later swipes can
      // move the pin.
      snapshotFlow { pagerState.settledPage }
        .drop(1)
        .collect { page ->
          val channel = items.getOrNull(page % realCount)?.id ?: return@collect
          // While a channel is pinned, settling on another card moves the pin there.
          if (currentPinnedChannel != null && channel != currentPinnedChannel) currentOnPin?.invoke(channel)
        }
    }
  }
  // Moves back into the middle copy once the pager settles outside it.
  LaunchedEffect(ids, pagerState.settledPage) {
    // A settled page outside the middle copy jumps to the same item inside it. With four items,
    // settling on page 8 moves to 4 + 8 % 4 = 4.
    if (realCount > 1 && (center > pagerState.settledPage || pagerState.settledPage >= center + realCount))
      pagerState.scrollToPage(center + pagerState.settledPage % realCount)
  }
  LaunchedEffect(ids, pagerState.settledPage, autoAdvance, pinnedChannel, lifecycle) {
    // Auto-advance stops while a channel is pinned or when there is nothing to rotate to.
    if (!autoAdvance || pinnedChannel != null || realCount < 2) return@LaunchedEffect
    // Runs only while the lifecycle is resumed and is cancelled when it drops below that.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      // Advancing from the last page of a copy lands outside the middle copy, and the recentering
      // effect brings it back.
      while (true) {
        delay(7_000)
        // Each new settled page restarts this effect and its countdown.
        pagerState.animateScrollToPage(pagerState.settledPage + 1)
      }
    }
  }
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Column(
      Modifier
        .widthIn(max = 650.dp)
        .fillMaxWidth()
        .padding(bottom = 8.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        Modifier.padding(start = Inset, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          title,
          Modifier.weight(1f).semantics { heading() },
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold
        )
        // The button pins the settled card's item, or clears the pin when one is set.
        if (onPin != null && realCount > 1) ActionIcon(
          if (pinnedChannel == null) "Fijar canal" else "Reanudar rotación",
          Symbol.PIN,
          { onPin(if (pinnedChannel == null) items.getOrNull(pagerState.settledPage % realCount)?.id else null) },
          if (pinnedChannel == null) Color.White else accent,
          Color.Transparent
        )
      }
      // The key includes the copy number, because the same item appears up to three times and each
      // page needs a distinct key.
      HorizontalPager(
        pagerState,
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = if (loop) 24.dp else Inset),
        pageSpacing = 10.dp,
        flingBehavior = PagerDefaults.flingBehavior(
          pagerState,
          snapPositionalThreshold = .35f
        ),
        key = { page -> "${items[page % realCount].id}#${page / realCount}" }
      ) { page ->
        val active = pagerState.currentPage == page
        // Tapping a side card scrolls it to the centre.
        Box(Modifier.clickable { scope.launch { pagerState.animateScrollToPage(page) } }) {
          card(items[page % realCount], active)
        }
      }
      // With more than ten items, a text counter replaces the dots.
      if (realCount > 10) Text(
        "${pagerState.currentPage % realCount + 1} de $realCount",
        Modifier.align(Alignment.CenterHorizontally),
        color = muted,
        style = MaterialTheme.typography.labelSmall
      ) else if (realCount > 1) Row(
        Modifier.align(Alignment.CenterHorizontally),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
      ) {
        repeat(realCount) { page ->
          val active = page == pagerState.currentPage % realCount
          Box(
            Modifier.size(if (active) 14.dp else 5.dp, 5.dp).background(
              if (active) accent else muted.copy(alpha = 0.35f),
              CircleShape
            )
          )
        }
      }
    }
  }
}
