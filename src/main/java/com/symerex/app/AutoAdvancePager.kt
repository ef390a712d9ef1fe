package com.symerex.app

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Advances [pager] by one page every 10 seconds, unless a scroll is already in progress. */
private suspend fun CoroutineScope.autoAdvance(pager: PagerState) {
    while (isActive) {
        delay(10_000)
        // A running scroll is left alone, and the next try comes 10 seconds later.
        if (!pager.isScrollInProgress) {
            pager.animateScrollToPage(pager.settledPage + 1)
        }
    }
}
