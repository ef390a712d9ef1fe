/*
 * Turns a list index into a key by applying key to the category string at that index.
 */
package com.symerex.app

private class TvBrowserCategoryKey(private val key: (Any) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
