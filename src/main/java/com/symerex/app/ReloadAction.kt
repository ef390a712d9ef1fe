package com.symerex.app

/** Asks the model to reload. */
internal class ReloadAction(private val model: OceanModel) : () -> Unit {
    /**
     * Every invocation reaches the model, including repeated ones.
     */
    override fun invoke() = model.reload()
}
