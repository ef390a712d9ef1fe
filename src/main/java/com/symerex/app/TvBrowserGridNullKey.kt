/*
 * Returns null for any value passed in, so it never produces a key.
 */
package com.symerex.app

private object TvBrowserGridNullKey : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
