package com.symerex.app

// Default content type for the category items: every item gets null.
private object CategoryItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
