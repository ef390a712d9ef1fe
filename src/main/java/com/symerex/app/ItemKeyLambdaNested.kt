/*
 * Turns a lazy item index into the key of items[index].
 */
package com.symerex.app

private class ItemKeyLambdaNested(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
