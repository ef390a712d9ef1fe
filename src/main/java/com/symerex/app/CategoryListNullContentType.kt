package com.symerex.app

// Default content type for the category list: every item gets null.
private object CategoryListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
