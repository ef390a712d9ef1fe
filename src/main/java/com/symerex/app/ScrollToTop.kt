/*
 * Suspending action that jumps the list back to its first item, with no animation.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToTop(private val list: LazyListState) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        list.scrollToItem(0)
    }
}
