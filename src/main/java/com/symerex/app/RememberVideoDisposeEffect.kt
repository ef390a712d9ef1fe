/*
 * Ties a video session's cleanup to leaving composition by detaching a lifecycle observer and
 * closing the session.
 */
package com.symerex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RememberVideoDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val videoSession: VideoSession,
) : DisposableEffectResult {
        // Unbind the observer, then release the player.
        override fun dispose() {
            // Removing the observer first stops lifecycle events from reaching a session that is
            // already closed.
            owner.lifecycle.removeObserver(observer)
            videoSession.close()
        }
    }
