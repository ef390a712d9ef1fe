/*
 * Adapts a per-item span function, written as a receiver lambda on LazyGridItemSpanScope, to the
 * grid's index-based span callback.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TvHomeResultsSpan<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope goes in as the first argument, which is how a receiver lambda is called as a plain
     * function.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
