package com.symerex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * landscapeState is read at disposal rather than construction, so a later rotation still counts.
 */
internal class LiveChannelsDisposeEffect(
    private val television: Boolean,
    private val immersive: (Boolean) -> Unit,
    private val landscapeState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Leave immersive mode if it was on: in landscape or on tv.
        if (landscapeState.value || television) {
            immersive(false)
        }
    }
}
