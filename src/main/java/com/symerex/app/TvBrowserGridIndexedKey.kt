/*
 * Builds a key from both the index and the Media at that index by passing them to key.
 */
package com.symerex.app

private class TvBrowserGridIndexedKey(private val key: (Int, Any) -> Any, private val items: List<Media>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
