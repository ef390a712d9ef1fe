/*
 * Requests focus only when the television flag is set and busy is false.
 */
package com.symerex.app

import androidx.compose.ui.focus.FocusRequester

private fun requestTelevisionFocus(television: Boolean, busy: Boolean, focus: FocusRequester) {
    if (television && !busy) focus.requestFocus()
}
