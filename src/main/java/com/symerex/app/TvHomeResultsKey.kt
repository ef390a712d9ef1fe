/*
 * Adapts a per-item key function to the index-based key lambda by reading items[index].
 */
package com.symerex.app

class TvHomeResultsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
