/*
 * Reads items[index], which throws when the index is out of range, and returns a null content type
 * for every index.
 */
package com.symerex.app

private class TvBrowserGridIndexedType(private val items: List<Media>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
