/*
 * Represents a timed programme and reports how far an instant lies through it.
 */
package com.symerex.app

import java.time.Instant

data class LiveProgramme(val title: String, val start: Instant, val end: Instant) {
    fun progress(now: Instant): Float {
        val duration = end.epochSecond - start.epochSecond
        // Duration is floored at 1 second, so equal start and end cannot divide by zero; start 0,
        // end 100, now 25 gives 0.25.
        return ((now.epochSecond - start.epochSecond).toFloat() / duration.coerceAtLeast(1)).coerceIn(0f, 1f)
    }
}
