/*
 * Persists the given source list, then deletes the removed source's stored catalog, all on the IO
 * dispatcher.
 */
package com.symerex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class RemoveSourceTask(
    private val model: OceanModel,
    private val saved: SavedSources,
    private val source: Source,
) : suspend () -> Unit {
    override suspend fun invoke() {
        withContext(Dispatchers.IO) {
            model.storage.saveSources(saved)
            // This lock is shared with catalog saves in LoadOceanTask, so the two cannot
            // interleave.
            model.catalogWrites.withLock {
                model.storage.removeCatalog(source)
            }
        }
    }
}
