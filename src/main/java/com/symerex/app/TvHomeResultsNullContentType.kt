package com.symerex.app

// Default content type for the results grid: null for every item.
object TvHomeResultsNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its input, so every item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
