/*
 * Outcome states of an update check: still searching, already current, or failed.
 */
package com.symerex.app

internal enum class UpdateCheck { SEARCHING, CURRENT, FAILED }
