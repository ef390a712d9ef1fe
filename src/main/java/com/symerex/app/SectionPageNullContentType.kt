/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.symerex.app

object SectionPageNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
