/*
 * Adapts OceanModel.back() into a no-argument function object usable as a callback.
 */
package com.symerex.app

internal class AccountLoginBack(private val model: OceanModel) : () -> Unit {
    override fun invoke() = model.back()
}
