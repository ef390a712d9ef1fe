/*
 * Computes the span for each grid index by passing the span scope and the Media at that index to
 * span. An out-of-range index throws from the list lookup.
 */
package com.symerex.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class TvBrowserGridSpan(private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan, private val items: List<Media>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
