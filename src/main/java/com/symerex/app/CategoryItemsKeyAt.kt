/*
 * Maps a lazy-list index to the caller's key for that item.
 */
package com.symerex.app

private class CategoryItemsKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])
}
