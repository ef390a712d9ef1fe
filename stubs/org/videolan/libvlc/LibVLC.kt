// Stand-in for org.videolan.libvlc.LibVLC, the VLC engine of libvlc-android (its native libraries
// exist only for Android devices). Only the members the app calls: the constructor with the
// engine options, and release().
package org.videolan.libvlc

import android.content.Context

/**
 * Stores options without applying them, unlike libvlc.
 */
class LibVLC(private val context: Context, private val options: List<String>) {
    internal var released = false
        private set

    fun release() {
        released = true
    }
}
