/*
 * A key function that ignores its argument and always returns null.
 */
package com.symerex.app

object SectionPageNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
