/*
 * Runs forever, refreshing the featured selection for a source once per minute.
 */
package com.symerex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun tvFeaturedPoller(
    source: Source,
    featured: MutableState<FeaturedSelection?>
) {
    while (true) {
        // A null directory or no matching entry leaves the previous value unchanged.
        featuredDirectory(source)?.firstOrNull { it.matches(source) }?.let { status ->
            featured.value = status.featured
        }
        delay(60_000L)
    }
}
