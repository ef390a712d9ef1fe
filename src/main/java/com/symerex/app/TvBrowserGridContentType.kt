/*
 * Turns a grid index into a content type by applying contentType to the Media at that index.
 */
package com.symerex.app

private class TvBrowserGridContentType(private val contentType: (Any) -> Any, private val items: List<Media>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
