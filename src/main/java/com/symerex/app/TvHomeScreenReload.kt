/*
 * Wraps the model so that invoking this no-argument action calls model.reload().
 */
package com.symerex.app

internal class TvHomeScreenReload(
    private val model: OceanModel,
) : () -> Unit {
    override fun invoke() {
        model.reload()
    }
}
