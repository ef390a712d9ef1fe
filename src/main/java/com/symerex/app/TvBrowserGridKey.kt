/*
 * Turns a grid index into a key by applying key to the Media at that index.
 */
package com.symerex.app

private class TvBrowserGridKey(private val key: (Any) -> Any, private val items: List<Media>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
