package com.symerex.app

import androidx.compose.foundation.pager.PagerState

/** Animates [pager] to [page]. */
private suspend fun animateToPage(pager: PagerState, page: Int) {
    // Suspends until the animation ends or the caller is cancelled.
    pager.animateScrollToPage(page)
}
