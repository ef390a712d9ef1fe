package com.symerex.app

/** Selects media items by their id. */
private val mediaIdSelector: (Media) -> String = Media::id
