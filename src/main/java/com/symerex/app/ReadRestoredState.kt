/*
 * Builds the starting state from storage on the IO dispatcher, using the saved sources, the active
 * source's stored catalog, favourites and the PIN flag. It also loads the model's live view
 * counts.
 */
package com.symerex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OceanModel.readRestoredState(): OceanState = withContext(Dispatchers.IO) {
    val saved = storage.sources()
    viewingHistory = storage.liveViews
    OceanState(
        saved = saved,
        catalog = saved.active?.let(storage::catalog) ?: Catalog(),
        favorites = storage.favorites,
        loading = false,
        restored = true,
        adultPINConfigured = storage.hasAdultPIN,
    )
}
