/*
 * Maps a list index to a content type by applying contentType to the category string at that
 * index.
 */
package com.symerex.app

private class TvBrowserCategoryContentType(private val contentType: (Any) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
