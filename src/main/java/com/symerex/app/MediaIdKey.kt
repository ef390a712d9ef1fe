package com.symerex.app

/** Keys media items by their id. */
private val mediaIdKey: (Media) -> String = Media::id
