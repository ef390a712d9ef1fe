/*
 * Fetches an Android update now and then every fifteen minutes, keeping any update found in shared
 * state. Status fields are written only while completedCheck differs from checkRequest, so each
 * request number reports its outcome once.
 */
package com.symerex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun runUpdateCheckLoop(
    checkRequest: Int,
    completedCheck: MutableIntState,
    check: MutableState<UpdateCheck?>,
    update: MutableState<AndroidUpdate?>,
    dismissedVersion: MutableState<String?>,
    message: MutableState<String?>,
) {
    // Once completedCheck equals this request number, later polls update silently.
    var searching = completedCheck.intValue != checkRequest
    if (searching) check.value = UpdateCheck.SEARCHING
    var response = result { fetchAndroidUpdate() }
    while (true) {
        // A failed fetch keeps the previous update rather than clearing it.
        response.onSuccess { update.value = it }
        if (searching) {
            completedCheck.intValue = checkRequest
            dismissedVersion.value = null
            message.value = null
            check.value = when {
                response.isFailure -> UpdateCheck.FAILED
                // A found update needs no status, so check is cleared.
                update.value != null -> null
                else -> UpdateCheck.CURRENT
            }
        }
        delay(15 * 60 * 1000L)
        searching = completedCheck.intValue != checkRequest
        if (searching) check.value = UpdateCheck.SEARCHING
        response = result { fetchAndroidUpdate() }
    }
}
