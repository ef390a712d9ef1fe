package com.symerex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Resets the filter and search query, clears focus and hides the keyboard, then opens the selected
 * channel.
 */
internal class ResetAndOpenAction(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: OceanModel,
    private val channel: Media,
    private val channels: List<Media>,
    private val selection: MutableState<DashboardFilter>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Filter and query are reset before the channel opens.
        selection.value = DashboardFilter.ALL
        query.value = ""
        focus.clearFocus()
        // With no keyboard controller, hiding is skipped.
        keyboard?.hide()
        model.open(channel, channels = channels)
    }
}
