/*
 * Renders one channel of the home row. It picks the media by index, fixes its width to
 * channelWidth, and gives TvHomeChannel an open action bound to the model, that media and the live
 * lineup.
 */
package com.symerex.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
fun LazyItemScope.TvHomeScreenItem(
    index: Int,
    items: List<Media>,
    channelWidth: Dp,
    compact: Boolean,
    model: OceanModel,
    liveLineup: List<Media>,
) {
    val media = items[index]
    val width = Modifier.width(channelWidth)
    // The action object is reused until model, media or liveLineup changes.
    TvHomeChannel(
        media,
        width,
        compact,
        remember(model, media, liveLineup) { TvHomeChannelOpen(model, media, liveLineup) },
    )
}
