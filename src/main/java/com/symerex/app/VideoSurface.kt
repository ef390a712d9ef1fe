/*
 * Wraps VideoSession for Compose. rememberVideoSession creates a session, ties it to the lifecycle
 * and pushes setting changes to it. VideoView shows its Android layout with any paused frame on
 * top, and VideoSurface and TvLivePreview join the two for live playback without controls.
 * VideoFailure is a separate view with a message and a retry callback.
 */
package com.symerex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * One VideoSession per address: it plays while the screen is started and is closed when it leaves
 * the composition. Mute and crop changes reach the running session through configure().
 */
@Composable
internal fun rememberVideoSession(
    url: String,
    alternate: String?,
    muted: Boolean,
    cropped: Boolean,
    live: Boolean,
    progressKey: String?,
    restartOnMute: Boolean,
): VideoSession {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Muted and cropped aren't keys, so toggling them keeps the session and reaches it only
    // through configure. A change to the address, alternate, live, progressKey or restartOnMute
    // builds a new session.
    val videoSession = remember(url, alternate, live, progressKey, restartOnMute) {
        VideoSession(context, url, alternate, muted, cropped, live, progressKey, restartOnMute)
    }
    // Keyed on session and owner, so a new value of either disposes the old observer setup before
    // another is added.
    DisposableEffect(videoSession, owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> videoSession.activate()
                Lifecycle.Event.ON_STOP -> videoSession.deactivate()
                else -> Unit
            }
        }
        // A lifecycle that is already started replays ON_START to a new observer, so the session
        // is activated at once.
        owner.lifecycle.addObserver(observer)
        // Its return value is the effect's disposal, given the owner, observer and session.
        RememberVideoDisposeEffect(owner, observer, videoSession)
    }
    // Runs after every successful composition, so the latest muted and cropped values apply even
    // when the session is kept.
    SideEffect { videoSession.configure(muted, cropped) }
    return videoSession
}

// The session's video layout, with the still frame of a paused live stream over it.
@Composable
internal fun VideoView(videoSession: VideoSession, modifier: Modifier = Modifier) {
    Box(modifier.background(Color.Black)) {
        // AndroidView runs its factory once, so this key recreates the view when the session
        // changes; otherwise the old session's layout would stay.
        key(videoSession) {
            AndroidView({ videoSession.layout }, Modifier.matchParentSize())
        }
        // Drawn after the video so it sits above it, and Fit keeps the frame's aspect ratio.
        videoSession.pausedFrame?.let {
            Image(it.asImageBitmap(), "Imagen en pausa", Modifier.matchParentSize(), contentScale = ContentScale.Fit)
        }
    }
}

// The failed state: its message and a retry.
@Composable
internal fun VideoFailure(retry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No se pudo reproducir este contenido.", color = Color.White, textAlign = TextAlign.Center)
        ActionIcon("Reintentar", Symbol.RELOAD, retry)
    }
}

// A live stream without controls, as the home banners show it.
@Composable
fun VideoSurface(
    url: String,
    alternate: String?,
    muted: Boolean,
    cropped: Boolean,
    modifier: Modifier = Modifier,
    restartOnMute: Boolean = false,
) {
    // Always live, and with no progressKey.
    val videoSession = rememberVideoSession(url, alternate, muted, cropped, true, null, restartOnMute)
    VideoView(videoSession, modifier)
}

// The TV home's preview of a channel: muted and filling its area.
@Composable
fun TvLivePreview(channel: Media, modifier: Modifier = Modifier) {
    // A channel without a playback address renders nothing.
    val url = channel.playback ?: return
    VideoSurface(url, channel.alternate, muted = true, cropped = true, modifier = modifier)
}
