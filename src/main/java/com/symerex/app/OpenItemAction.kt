/*
 * Click callback opening item in model with shown as its channels.
 */
package com.symerex.app

internal class OpenItemAction(
    private val model: OceanModel,
    private val item: Media,
    private val shown: List<Media>,
) : () -> Unit {
    override fun invoke() {
        model.open(item, channels = shown)
    }
}
