/*
 * Wraps an OceanModel; invoking this object calls the model's back function.
 */
package com.symerex.app

internal class OceanModelBackReference(
    oceanModel: OceanModel,
) : () -> Unit by oceanModel::back
