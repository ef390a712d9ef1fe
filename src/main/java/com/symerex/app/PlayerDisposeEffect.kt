package com.symerex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PlayerDisposeEffect(
    private val immersive: (Boolean) -> Unit,
    private val fullscreenState: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * fullscreenState is read at disposal, so only its latest value decides.
     */
    override fun dispose() {
        // Leaving the player while fullscreen turns immersive mode off.
        if (fullscreenState.value) {
            immersive(false)
        }
    }
}
