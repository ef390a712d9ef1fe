package com.symerex.app

/** Selects media items by their id. */
internal val mediaIdSelector: (Media) -> String = Media::id
