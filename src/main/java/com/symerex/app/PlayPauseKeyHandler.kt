package com.symerex.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PlayPauseKeyHandler(
    private val television: Boolean,
    private val videoSession: VideoSession,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // On tv, the remote's play/pause key toggles playback when the
        // video allows it; otherwise the key isn't consumed.
        if (
            television &&
            keyEvent.type == KeyEventType.KeyUp &&
            keyEvent.key == Key.MediaPlayPause &&
            videoSession.canToggle
        ) {
            videoSession.toggle()
            // Only KeyUp toggles, so one press toggles once; the press's KeyDown falls through to
            // false and is not consumed.
            return true
        }
        return false
    }
}
