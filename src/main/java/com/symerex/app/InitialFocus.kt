/*
 * Requests focus on the given requester, with no conditions.
 */
package com.symerex.app

import androidx.compose.ui.focus.FocusRequester

private fun requestInitialFocus(focus: FocusRequester) {
    focus.requestFocus()
}
