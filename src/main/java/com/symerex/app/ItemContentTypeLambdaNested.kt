/*
 * Resolves an index to the content type of items[index], via contentType.
 */
package com.symerex.app

private class ItemContentTypeLambdaNested(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
