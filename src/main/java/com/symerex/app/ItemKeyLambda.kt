package com.symerex.app

/** Maps a lazy item index to the key of the item at that index. */
private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
