/*
 * Bundles a model, a channel and the live lineup into a no-argument action that calls
 * model.open(channel, true, liveLineup).
 */
package com.symerex.app

internal class TvHomeChannelOpen(
    private val model: OceanModel,
    private val channel: Media,
    private val liveLineup: List<Media>,
) : () -> Unit {
    override fun invoke() {
        model.open(channel, true, liveLineup)
    }
}
