/*
 * Maps a lazy-list index to the caller's content type for that item.
 */
package com.symerex.app

private class CategoryItemsTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
