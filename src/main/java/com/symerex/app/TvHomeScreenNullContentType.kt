package com.symerex.app

// Default content type for the channel row: null for every item.
object TvHomeScreenNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its input, so every channel shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
