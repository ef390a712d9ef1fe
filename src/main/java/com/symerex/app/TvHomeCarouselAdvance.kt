package com.symerex.app

import kotlinx.coroutines.delay

// Waits ten seconds, then moves the carousel one channel forward.
internal suspend fun tvHomeCarouselAdvance(
    onSelect: (String) -> Unit,
    items: List<Media>,
    selected: Int,
) {
    // delay is cancellable, so if the calling coroutine is cancelled within the ten seconds, no
    // step happens.
    delay(10_000)
    tvHomeCarouselStep(onSelect, items, selected, 1)
}
