package com.symerex.app

import androidx.compose.foundation.pager.PagerState
import kotlin.math.abs

/**
 * Scrolls [pager] to [destination]. A move of at most one page animates; any bigger jump scrolls
 * there directly.
 */
private suspend fun scrollToShelf(destination: Shelf, pager: PagerState) {
    // Distance counts from currentPage, so a neighbouring shelf animates; going from 0 to 3 jumps.
    if (abs(destination.ordinal - pager.currentPage) <= 1) {
        pager.animateScrollToPage(destination.ordinal)
    } else {
        pager.scrollToPage(destination.ordinal)
    }
}
