/*
 * Wraps a LibVLC player in a Compose-observable session that plays one URL, with an optional
 * alternate, and exposes phase, position, duration, seekability and a frozen live frame. Callers
 * drive it through activate, deactivate, toggle, seek, configure and close. open() invalidates the
 * previous attempt and queues a stop on the IO dispatcher, and afterStop starts the new playback
 * only once that stop has finished. Each attempt is tagged with currentToken, so player events,
 * timers and deferred actions from an older attempt are dropped. Errors or an opening timeout move
 * on to the next destination, and once none is left the phase becomes FAILED.
 */
package com.symerex.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * When restartOnMute is set, a mute change reopens the media, which is then created with
 * ":no-audio", instead of only changing the volume.
 */
class VideoSession(
    context: Context,
    private val url: String,
    private val alternate: String?,
    private var muted: Boolean,
    private var cropped: Boolean,
    val live: Boolean,
    private val progressKey: String?,
    private val restartOnMute: Boolean,
) {
    val layout = VLCVideoLayout(context)
    /**
     * The player and this engine are released together in close(), with the engine released even
     * if releasing the player throws.
     */
    private val engine = LibVLC(
        context.applicationContext,
        arrayListOf(
            "--network-caching=1200",
            "--no-video-title-show",
            "--quiet",
        ),
    )
    private val player = MediaPlayer(engine)

    /**
     * Starts at OPENING; canToggle accepts only PLAYING, PAUSED and ENDED, so taps while opening
     * or after failure do nothing.
     */
    var phase by mutableStateOf(VideoPhase.OPENING)
        private set
    // Última imagen capturada al pausar un flujo en vivo.
    var pausedFrame: Bitmap? by mutableStateOf(null)
        private set
    var position by mutableStateOf(0L)
        private set
    var duration by mutableStateOf(0L)
        private set
    var seekable by mutableStateOf(false)
        private set

    /**
     * Holds url first and then alternate, with duplicates removed so that an alternate equal to
     * url is not tried twice.
     */
    private val inputs = listOfNotNull(url, alternate).distinct()
    private val events = Handler(Looper.getMainLooper())
    private val lifecycleCommands = CoroutineScope(Dispatchers.Main.immediate)
    private val storage = progressKey?.let { OceanStorage(context.applicationContext) }
    /**
     * Read once at construction and consumed by restorePosition; it is 0 when there is no
     * progressKey.
     */
    private var resumeFrom = progressKey?.let { storage?.movieProgress(it) } ?: 0L

    private var active = false
    private var released = false
    /**
     * Bumped by invalidate(); any callback that captured an older value ignores itself.
     */
    private var currentToken = 0
    private var capturingFrame = false
    /**
     * Set just before play() so that stopPlayer queues a stop only after playback was actually
     * started.
     */
    private var startedPlayback = false
    /**
     * The latest IO stop; afterStop and configure check whether it is still running.
     */
    private var stopJob: Job? = null
    // El estado "pausado" de televisiones en vivo corta el flujo y usa una
    // captura local.
    private var livePaused = false
    private var lastSave = 0L

    init {
        player.attachViews(layout, null, false, true)
        scale()
    }

    val canToggle: Boolean
        get() = phase == VideoPhase.PLAYING || phase == VideoPhase.PAUSED || phase == VideoPhase.ENDED

    fun activate() {
        if (active || released) return
        active = true
        // Las fuentes en vivo congeladas solo se retoman mediante retry().
        if (!livePaused) open(inputs)
    }

    fun deactivate() {
        if (!active) return
        active = false
        saveProgress()
        // Remembers where a seekable movie was, so the next activate resumes there through
        // restorePosition.
        if (!live && seekable && phase != VideoPhase.ENDED && position > 0L) resumeFrom = position
        invalidate()
        stopPlayer()
    }

    fun retry() {
        if (!active || released) return
        // Resuming a frozen live stream uses directInputs(), which can put a .ts alternate or a
        // fresh .m3u8 URL ahead of the usual inputs.
        val list = if (livePaused) directInputs() else inputs
        livePaused = false
        open(list)
    }

    fun toggle() {
        when (phase) {
            VideoPhase.PLAYING -> {
                saveProgress()
                // Un flujo en vivo se congela con una captura en lugar de
                // pausar el reproductor.
                if (live) pauseLive() else player.pause()
            }
            VideoPhase.PAUSED -> if (live) retry() else player.play()
            // Clearing resumeFrom makes replay start from zero instead of a stored position.
            VideoPhase.ENDED -> { resumeFrom = 0L; retry() }
            else -> Unit
        }
    }

    fun seek(time: Long) {
        if (live || !seekable) return
        position = time
        player.setTime(time)
        // Volver al inicio borra el progreso guardado.
        if (time < 1_000L) progressKey?.let { storage?.saveMovieProgress(it, 0L) }
        else saveProgress()
    }

    fun configure(mute: Boolean, crop: Boolean) {
        if (released) return
        if (muted != mute) {
            muted = mute
            // With a live freeze in place nothing is reopened; the new mute value applies on the
            // next retry.
            if (restartOnMute && active && !livePaused) {
                // The reopened media resumes where this one was.
                if (!live && seekable && phase != VideoPhase.ENDED && position > 0L) resumeFrom = position
                open(inputs)
            } else {
                // Con una detención en curso no se toca el volumen.
                val pending = stopJob
                if (pending == null || !pending.isActive) {
                    player.setVolume(if (muted) 0 else 100)
                }
            }
        }
        if (cropped != crop) {
            cropped = crop
            scale()
        }
    }

    fun close() {
        if (released) return
        deactivate()
        released = true
        pausedFrame = null
        invalidate()
        // Detaching and releasing wait for any pending stop, so release never runs while stop() is
        // still in progress.
        afterStop {
            player.detachViews()
            lifecycleCommands.launch(Dispatchers.IO) {
                try { player.release() } finally { engine.release() }
            }
        }
    }

    private fun stopPlayer() {
        if (!startedPlayback) return
        startedPlayback = false
        // stop() se ejecuta en el hilo de IO.
        stopJob = lifecycleCommands.launch {
            withContext(Dispatchers.IO) { player.stop() }
        }
    }

    private fun afterStop(action: () -> Unit) {
        val pending = stopJob
        // Both branches run the action on the main dispatcher: at once when no stop is pending, or
        // after joining the stop job.
        if (pending == null || !pending.isActive) action()
        else lifecycleCommands.launch {
            pending.join()
            action()
        }
    }

    private fun scale() {
        player.videoScale = if (cropped) MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
        else MediaPlayer.ScaleType.SURFACE_BEST_FIT
    }

    private fun invalidate() {
        currentToken += 1
        capturingFrame = false
        player.setEventListener(null)
        // A null token removes every queued event post, the opening timeout and the PixelCopy
        // timeout together.
        events.removeCallbacksAndMessages(null)
    }

    private fun pauseLive() {
        if (capturingFrame) return
        capturingFrame = true
        val token = currentToken
        val surface = findVideoSurface(layout)
        if (surface == null) {
            pauseLiveComplete(token, null)
            return
        }

        // Una escala uniforme reduce el largo mayor a 1600 px como máximo.
        val scale = min(1.0, 1600.0 / maxOf(surface.width, surface.height))
        val width = (surface.width * scale).toInt().coerceAtLeast(1)
        val height = (surface.height * scale).toInt().coerceAtLeast(1)
        if (surface is TextureView) {
            pauseLiveComplete(token, surface.getBitmap(width, height))
            return
        }
        if (surface is SurfaceView) {
            val destination = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                PixelCopy.request(surface, destination, { result ->
                    if (result == PixelCopy.SUCCESS) pauseLiveComplete(token, destination)
                    else {
                        destination.recycle()
                        pauseLiveComplete(token, null)
                    }
                }, events)
                // Whichever arrives first, the copy result or this 450 ms timeout, wins: it calls
                // invalidate(), which clears capturingFrame and removes this timer, so a late copy
                // result only recycles its bitmap.
                events.postDelayed({ pauseLiveComplete(token, null) }, 450)
            } catch (_: IllegalArgumentException) {
                destination.recycle()
                pauseLiveComplete(token, null)
            }
            return
        }
    }

    private fun pauseLiveComplete(token: Int, frame: Bitmap?) {
        // Una captura que llega después de un retry nunca debe pisar al nuevo
        // intento del mismo slot.
        if (!capturingFrame || token != currentToken || !active || released) {
            frame?.recycle()
            return
        }
        pausedFrame = frame
        livePaused = true
        // Se detiene el reproductor y se suelta el medio; la captura queda
        // como imagen de pausa.
        invalidate()
        stopPlayer()
        // The media is cleared only if no retry or open has bumped the token since this stop was
        // queued.
        val resumeToken = currentToken
        afterStop {
            if (!released && currentToken == resumeToken) player.media = null
        }
        // Live streams report no usable timeline while frozen, so the timeline fields are reset
        // before showing the captured frame.
        position = 0L
        duration = 0L
        seekable = false
        phase = VideoPhase.PAUSED
    }

    private fun findVideoSurface(view: View): View? {
        // Returns only a surface that is ready and laid out, searching children depth-first and
        // returning the first match.
        if (view is TextureView) return view.takeIf {
            it.isAvailable && it.width > 0 && it.height > 0
        }
        if (view is SurfaceView) return view.takeIf {
            it.holder.surface.isValid && it.width > 0 && it.height > 0
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val found = findVideoSurface(view.getChildAt(index))
                if (found != null) return found
            }
        }
        return null
    }

    private fun saveProgress() {
        val key = progressKey ?: return
        // No se guarda mientras quede una posición pendiente por restaurar.
        if (seekable && position >= 1_000 &&
            phase != VideoPhase.ENDED && resumeFrom == 0L) {
            storage?.saveMovieProgress(key, position)
            lastSave = SystemClock.elapsedRealtime()
        }
    }

    private fun restorePosition() {
        if (live || !seekable || duration <= 0L || resumeFrom <= 0L) return
        // The target is clamped to one second before the end, so resumeFrom 90000 with duration
        // 60000 seeks to 59000, and a duration of 500 clamps to 0.
        val time = resumeFrom.coerceAtMost((duration - 1_000).coerceAtLeast(0L))
        resumeFrom = 0L
        position = time
        player.setTime(time)
    }

    private fun directInputs(): List<String> {
        val fallback = alternate?.takeIf {
            val path = Uri.parse(it).lastPathSegment.orEmpty()
            path.endsWith(".ts", true) || path.endsWith(".m2ts", true)
        }
        val uri = Uri.parse(url)
        // Only an http(s) .m3u8 URL without a query gets a random UUID parameter, so the URL
        // differs on each call.
        val source = if (
            uri.scheme in listOf("http", "https") &&
            uri.encodedQuery == null &&
            uri.lastPathSegment.orEmpty().endsWith(".m3u8", true)
        ) uri.buildUpon()
            .appendQueryParameter("ocean_live", UUID.randomUUID().toString())
            .build().toString()
        else url
        // Result order is fallback, then source, then inputs, with duplicates removed; for an
        // .m3u8 url and a .ts alternate that gives alternate, url with the parameter, then url.
        return (listOfNotNull(fallback, source) + inputs).distinct()
    }

    private fun open(destinations: List<String>) {
        invalidate()
        stopPlayer()
        phase = VideoPhase.OPENING
        position = 0L
        duration = 0L
        seekable = false
        val token = currentToken
        afterStop {
            // If another open, a deactivate or close ran while the stop was pending, this attempt
            // is abandoned.
            if (token == currentToken && active && !released) startPlayback(destinations, token)
        }
    }

    private fun startPlayback(destinations: List<String>, token: Int) {
        // Posted after play() and removed on Playing; if still OPENING after 19 seconds, the next
        // destination is tried.
        val failure = Runnable {
            if (token == currentToken && active && phase == VideoPhase.OPENING) {
                fallbackOrFail(destinations)
            }
        }
        player.setEventListener { event ->
            events.post {
                if (token != currentToken || !active || released) return@post
                when (event.type) {
                    MediaPlayer.Event.Playing -> {
                        events.removeCallbacks(failure)
                        phase = VideoPhase.PLAYING
                        pausedFrame = null
                        player.setVolume(if (muted) 0 else 100)
                        duration = player.length.coerceAtLeast(0L)
                        // A zero or unknown length makes the media non-seekable, which also
                        // disables seek and saved progress.
                        seekable = player.isSeekable && duration > 0
                        restorePosition()
                    }
                    MediaPlayer.Event.Paused -> phase = VideoPhase.PAUSED
                    MediaPlayer.Event.TimeChanged -> {
                        if (duration > 0) {
                            position = event.timeChanged
                            // During playback, progress is written at most once every 4 seconds.
                            if (SystemClock.elapsedRealtime() - lastSave >= 4_000) saveProgress()
                        }
                    }
                    MediaPlayer.Event.LengthChanged -> {
                        duration = event.lengthChanged.coerceAtLeast(0L)
                        restorePosition()
                    }
                    MediaPlayer.Event.SeekableChanged -> {
                        seekable = event.seekable
                        restorePosition()
                    }
                    MediaPlayer.Event.EndReached -> {
                        // Ending before ever reaching Playing counts as a failed source, not a
                        // finished video.
                        if (phase == VideoPhase.OPENING) fallbackOrFail(destinations)
                        else {
                            phase = VideoPhase.ENDED
                            resumeFrom = 0L
                            progressKey?.let { storage?.saveMovieProgress(it, 0L) }
                        }
                    }
                    MediaPlayer.Event.EncounteredError -> fallbackOrFail(destinations)
                    else -> Unit
                }
            }
        }
        val media = Media(engine, Uri.parse(destinations.first()))
        try {
            media.setHWDecoderEnabled(true, false)
            // Dropping audio is tied to restartOnMute, which is why configure reopens the media on
            // mute changes in that mode.
            if (muted && restartOnMute) media.addOption(":no-audio")
            player.media = media
            player.setVolume(if (muted) 0 else 100)
            startedPlayback = true
            player.play()
            events.postDelayed(failure, 19_000)
        } finally {
            // El reproductor mantiene su propia referencia al medio.
            media.release()
        }
    }

    private fun fallbackOrFail(list: List<String>) {
        saveProgress()
        if (!live && position > 0L) resumeFrom = position
        // Each failure drops the head destination, so a two-item list tries the second one and
        // then ends in FAILED.
        if (list.size > 1) open(list.drop(1)) else {
            invalidate()
            stopPlayer()
            phase = VideoPhase.FAILED
        }
    }
}
