// Stand-in for org.videolan.libvlc.MediaPlayer (libvlc-android), whose native libraries exist only
// for Android devices. Only the members the app calls. It decodes nothing: play() opens the media's
// address (HTTP(S) or file) on a worker thread and reports Playing when data can be read from it,
// EncounteredError when it can't (EndReached for an empty one). The length comes from the answer's
// X-Content-Duration header (seconds); a source that tells its size can be seeked. Time, volume,
// scale and state are kept as they are set.
package org.videolan.libvlc

import android.view.TextureView
import android.view.ViewGroup
import android.graphics.SurfaceTexture
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(private val engine: LibVLC) {
    enum class ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN }

    class Event(
        val type: Int,
        val timeChanged: Long = 0L,
        val lengthChanged: Long = 0L,
        val seekable: Boolean = false,
    ) {
        companion object {
            const val Playing = 260
            const val Paused = 261
            const val EndReached = 265
            const val EncounteredError = 266
            const val TimeChanged = 267
            const val SeekableChanged = 269
            const val LengthChanged = 273
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    private enum class State { IDLE, OPENING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }

    @Volatile private var listener: EventListener? = null
    @Volatile private var state = State.IDLE
    // Each play() from scratch, stop(), media change or release bumps it; a worker whose attempt is
    // no longer current drops its result.
    @Volatile private var attempt = 0
    private var videoView: TextureView? = null
    private var volume = 100
    @Volatile private var time = 0L

    var media: Media? = null
        set(value) {
            attempt++
            field = value
            state = State.IDLE
            time = 0L
            length = 0L
            isSeekable = false
        }
    /**
     * Only stored here, while libvlc rescales the video to it.
     */
    var videoScale = ScaleType.SURFACE_BEST_FIT
    @Volatile var length = 0L
        private set
    @Volatile var isSeekable = false
        private set

    /**
     * Always adds a TextureView and ignores displayManager, enableSubtitles and useTextureView,
     * unlike libvlc, which uses a SurfaceView unless useTextureView is true.
     */
    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, enableSubtitles: Boolean, useTextureView: Boolean) {
        // The frames go to a TextureView filling the layout; its texture stands in for the one the
        // decoder would render into.
        val view = TextureView(layout.context)
        view.setSurfaceTexture(SurfaceTexture(false))
        layout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoView = view
    }

    fun detachViews() {
        videoView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        videoView = null
    }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun setVolume(volume: Int): Int {
        this.volume = volume.coerceIn(0, 200)
        return 0
    }

    fun setTime(time: Long) {
        this.time = if (length > 0) time.coerceIn(0L, length) else time.coerceAtLeast(0L)
        emit(Event(Event.TimeChanged, timeChanged = this.time))
    }

    fun play() {
        val source = media ?: return
        if (engine.released) return
        if (state == State.PAUSED) {
            state = State.PLAYING
            emit(Event(Event.Playing))
            return
        }
        val current = ++attempt
        state = State.OPENING
        thread(name = "libvlc-stand-in") {
            val result = runCatching { open(source) }
            if (current != attempt) return@thread
            val (size, duration, read) = result.getOrElse {
                state = State.ERROR
                emit(Event(Event.EncounteredError))
                return@thread
            }
            if (read <= 0) {
                state = State.ENDED
                emit(Event(Event.EndReached))
                return@thread
            }
            length = duration
            isSeekable = size >= 0
            state = State.PLAYING
            emit(Event(Event.Playing))
        }
    }

    fun pause() {
        if (state != State.PLAYING) return
        state = State.PAUSED
        emit(Event(Event.Paused))
    }

    /**
     * Sends no Stopped event, while libvlc reports one when playback stops.
     */
    fun stop() {
        attempt++
        state = State.STOPPED
    }

    fun release() {
        attempt++
        listener = null
        media = null
        state = State.STOPPED
    }

    private fun emit(event: Event) {
        listener?.onEvent(event)
    }

    // Reads the first bytes of the media; gives its size (-1 when untold), its duration in ms (0
    // when untold) and the count of bytes read.
    private fun open(source: Media): Triple<Long, Long, Int> {
        val buffer = ByteArray(4096)
        if (source.uri.scheme == "file" || source.uri.scheme == null) {
            val file = File(source.uri.path.orEmpty())
            return file.inputStream().use { Triple(file.length(), 0L, it.read(buffer)) }
        }
        val connection = URL(source.uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            val duration = connection.getHeaderField("X-Content-Duration")?.toDoubleOrNull()
                ?.let { (it * 1000).toLong() } ?: 0L
            val read = connection.inputStream.use { it.read(buffer) }
            return Triple(connection.contentLengthLong, duration, read)
        } finally {
            connection.disconnect()
        }
    }
}
