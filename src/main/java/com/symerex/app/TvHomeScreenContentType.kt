/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package com.symerex.app

class TvHomeScreenContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
