/*
 * Groups a display mode with an optional update-check callback and a mode-choosing callback.
 */
package com.symerex.app

data class AccountActions(
    val mode: DeviceDisplayMode,
    val checkUpdates: (() -> Unit)?,
    val chooseMode: () -> Unit,
)
