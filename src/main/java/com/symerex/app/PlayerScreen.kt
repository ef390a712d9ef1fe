package com.symerex.app

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Movies and episodes: video, play/pause, seek, mute, fit/fill, fullscreen and back.
@Composable
fun PlayerScreen(play: Page.Player, back: () -> Unit, immersive: (Boolean) -> Unit, television: Boolean) {
    var muted by rememberSaveable { mutableStateOf(false) }
    var cropped by rememberSaveable { mutableStateOf(false) }
    val fullscreenState = rememberSaveable { mutableStateOf(play.fullscreen) }
    val videoSession = rememberVideoSession(play.url, play.alternate, muted, cropped, play.live, play.progressKey, false)
    LaunchedEffect(fullscreenState.value) { immersive(fullscreenState.value) }
    DisposableEffect(Unit) { PlayerDisposeEffect(immersive, fullscreenState) }
    PlayerFrame(videoSession, play.title, back, television, Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        if (videoSession.seekable) SeekBar(videoSession)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            PlayPause(videoSession)
            if (videoSession.seekable) {
                Text("${clock(videoSession.position)} / ${clock(videoSession.duration)}", color = Color.White, fontSize = 13.sp)
            }
            Spacer(Modifier.weight(1f))
            VideoOptions(muted, { muted = !muted }, cropped, { cropped = !cropped })
            ActionIcon(
                if (fullscreenState.value) "Salir de pantalla completa" else "Pantalla completa",
                if (fullscreenState.value) Symbol.SHRINK else Symbol.EXPAND,
                { fullscreenState.value = !fullscreenState.value },
            )
        }
    }
}

// Live channels: video with the channel list of the page, the current one marked; stepping
// between them, the paused still frame and retry.
@Composable
fun LiveChannelsScreen(play: Page.Player, state: OceanState, model: OceanModel, immersive: (Boolean) -> Unit, television: Boolean) {
    var muted by rememberSaveable { mutableStateOf(false) }
    var cropped by rememberSaveable { mutableStateOf(false) }
    // A player opened as fullscreen turns immersive mode on once; later the orientation decides.
    var expandPending by rememberSaveable { mutableStateOf(play.fullscreen) }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val landscapeState: MutableState<Boolean> = remember { mutableStateOf(landscape) }
    SideEffect { landscapeState.value = landscape }
    LaunchedEffect(landscape) {
        if (expandPending) {
            expandPending = false
            immersive(true)
        } else immersive(landscape || television)
    }
    DisposableEffect(Unit) { LiveChannelsDisposeEffect(television, immersive, landscapeState) }
    val videoSession = rememberVideoSession(play.url, play.alternate, muted, cropped, true, null, false)
    val current = play.channels.indexOfFirst { it.id == play.channelId }
    val wide = landscape || television
    BoxWithConstraints(Modifier.fillMaxSize().background(Background).then(if (wide) Modifier else Modifier.systemBarsPadding())) {
        val listWidth = if (wide) 260.dp else 0.dp
        val videoHeight = if (wide) maxHeight else maxWidth * 9f / 16f
        PlayerFrame(videoSession, play.title, null, television, Modifier.padding(end = listWidth).fillMaxWidth().height(videoHeight)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                PlayPause(videoSession)
                if (play.channels.size > 1) {
                    ActionIcon("Canal anterior", Symbol.BACK, { model.stepLiveChannel(-1) })
                    ActionIcon("Canal siguiente", Symbol.BACK, { model.stepLiveChannel(1) }, modifier = Modifier.rotate(180f))
                }
                Spacer(Modifier.weight(1f))
                VideoOptions(muted, { muted = !muted }, cropped, { cropped = !cropped })
                if (!television) {
                    ActionIcon(
                        if (landscape) "Salir de pantalla completa" else "Pantalla completa",
                        if (landscape) Symbol.SHRINK else Symbol.EXPAND,
                        { immersive(!landscape) },
                    )
                }
            }
        }
        LazyColumn(
            if (wide) Modifier.align(Alignment.TopEnd).width(listWidth).fillMaxHeight().background(Navigation)
            else Modifier.padding(top = videoHeight).fillMaxSize(),
        ) {
            itemsIndexed(play.channels, key = { _, channel -> channel.id }) { index, channel ->
                val selected = index == current
                Text(
                    channel.displayTitle,
                    color = if (selected) Accent else Color.White,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusBorder()
                        .clickable { if (current >= 0) model.stepLiveChannel(index - current) }
                        .background(if (selected) Panel else Color.Transparent)
                        .semantics { this.selected = selected }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
        }
    }
}

// The video with its title bar, opening and failed states, and the given controls at the bottom.
// Tapping the video or the remote's play/pause key toggles playback.
@Composable
private fun PlayerFrame(
    videoSession: VideoSession,
    title: String,
    back: (() -> Unit)?,
    television: Boolean,
    modifier: Modifier,
    controls: @Composable () -> Unit,
) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(modifier.onKeyEvent(PlayPauseKeyHandler(television, videoSession)).focusRequester(focus).focusable()) {
        VideoView(videoSession, Modifier.fillMaxSize())
        Box(Modifier.matchParentSize().clickable(enabled = videoSession.canToggle, onClick = videoSession::toggle))
        when (videoSession.phase) {
            VideoPhase.OPENING -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Accent)
            VideoPhase.FAILED -> VideoFailure(videoSession::retry, Modifier.align(Alignment.Center))
            else -> Unit
        }
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            back?.let { ActionIcon("Volver", Symbol.BACK, it) }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) { controls() }
    }
}

@Composable
private fun PlayPause(videoSession: VideoSession) {
    val playing = videoSession.phase == VideoPhase.PLAYING
    ActionIcon(
        if (playing) "Pausar" else "Reproducir",
        if (playing) Symbol.PAUSE else Symbol.PLAY,
        videoSession::toggle,
        enabled = videoSession.canToggle,
    )
}

@Composable
private fun VideoOptions(muted: Boolean, toggleMute: () -> Unit, cropped: Boolean, toggleCrop: () -> Unit) {
    ActionIcon(if (muted) "Activar sonido" else "Silenciar", if (muted) Symbol.MUTE else Symbol.SOUND, toggleMute)
    ActionIcon(if (cropped) "Ajustar video" else "Llenar pantalla", if (cropped) Symbol.FIT_VIDEO else Symbol.FILL_VIDEO, toggleCrop)
}

// The position slider of seekable media; the seek happens when the drag ends.
@Composable
private fun SeekBar(videoSession: VideoSession) {
    var dragged by remember { mutableStateOf<Float?>(null) }
    Slider(
        value = dragged ?: videoSession.position.toFloat(),
        onValueChange = { dragged = it },
        onValueChangeFinished = {
            dragged?.let { videoSession.seek(it.toLong()) }
            dragged = null
        },
        valueRange = 0f..videoSession.duration.toFloat(),
        colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Posición" },
    )
}

// 75 000 ms gives "1:15"; an hour or more gives "1:02:03".
private fun clock(time: Long): String {
    val seconds = time / 1000
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
}
