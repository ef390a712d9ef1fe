// Stand-in for org.videolan.libvlc.util.VLCVideoLayout (libvlc-android): the frame that the player
// puts its video view into (see MediaPlayer.attachViews).
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

/**
 * Empty here, unlike libvlc's, which inflates its video surfaces.
 */
class VLCVideoLayout(context: Context) : FrameLayout(context)
