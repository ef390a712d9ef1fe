package com.symerex.app

/** Default content type for lazy items: none. */
private val ItemsDefaultNullLambda: (item: Any?) -> Any? = { null }
