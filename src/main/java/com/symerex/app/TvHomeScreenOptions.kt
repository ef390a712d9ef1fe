/*
 * Wraps the model so that invoking this no-argument action calls model.options().
 */
package com.symerex.app

internal class TvHomeScreenOptions(
    private val model: OceanModel,
) : () -> Unit {
    override fun invoke() {
        model.options()
    }
}
