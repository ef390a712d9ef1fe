/*
 * Saves the sources returned by withResolvedSource, then moves the state to the browser page with
 * this catalog, flagged as still loading the rest.
 */
package com.symerex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun loadFirstLive(
    saved: SavedSources,
    model: OceanModel,
    source: Source,
    catalog: Catalog,
) {
    val resolvedSaved = saved.withResolvedSource(source)
    // The write runs on the IO dispatcher and finishes before the state update, so a failing save
    // leaves the state unchanged.
    withContext(Dispatchers.IO) { model.storage.saveSources(resolvedSaved) }
    withContext(Dispatchers.Main.immediate) {
        // One atomic update sets the page, the still-loading flag and catalog together.
        model.mutableState.update {
            model.updatedCatalog(
                it.copy(
                    saved = resolvedSaved,
                    page = Page.Browser,
                    loadingRemainingCatalog = true,
                ),
                catalog,
            )
        }
    }
}
