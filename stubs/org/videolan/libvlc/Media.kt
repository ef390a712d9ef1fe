// Stand-in for org.videolan.libvlc.Media (libvlc-android): a media address with its options. Only
// the members the app calls.
package org.videolan.libvlc

import android.net.Uri

class Media(private val engine: LibVLC, internal val uri: Uri) {
    private val options = mutableListOf<String>()
    private var hardwareDecoding = false

    /**
     * Ignores force, which libvlc uses to require hardware decoding.
     */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hardwareDecoding = enabled
    }

    fun addOption(option: String) {
        options += option
    }

    // The player keeps its own reference; nothing native to free here.
    fun release() = Unit
}
