/*
 * Loads one source's catalog as a task run in a coroutine scope, then publishes the outcome into
 * the model's state. Managed or iroman-named sources go through connectManaged, and all others go
 * through loadCatalog. The resolved source replaces its saved entry, and that list is persisted
 * before state is touched. Success or failure is captured as a result and folded into state. Only
 * on success is the catalog saved, under the catalogWrites lock that RemoveSourceTask also takes.
 */
package com.symerex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Swaps the saved entry with the same id for the freshly resolved source.
internal fun SavedSources.withResolvedSource(source: Source): SavedSources =
    copy(entries = entries.map { if (it.id == source.id) source else it })

internal class LoadOceanTask(
    private val previous: OceanState,
    private val refreshing: Boolean,
    private val model: OceanModel,
    private val saved: SavedSources,
    private val source: Source,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only a first load with no active source, and not a refresh, hands connectManaged a
        // callback that runs loadFirstLive.
        val firstReady = previous.saved.active == null && !refreshing
        val firstLiveReady: (suspend (Source, Catalog) -> Unit)? =
            if (firstReady) { { resolved, live -> loadFirstLive(saved, model, resolved, live) } } else null
        val response = result {
            val loaded =
                if (source.managed || source.iromanName != null) {
                    // The address is taken from the source URL, the name is cleared and managed is
                    // forced true.
                    connectManaged(
                        source.copy(
                            iromanAddress = source.url()?.toString(),
                            iromanName = null,
                            managed = true,
                        ),
                        firstLiveReady,
                    )
                } else {
                    coroutineScope { loadCatalog(source, previous) }
                }
            // On a refresh of the same active URL, items of kinds reported unavailable are carried
            // over from the previous catalog, so a partial reply does not drop them.
            val loadedCatalog =
                if (
                    refreshing &&
                    loaded.first.url() == previous.saved.active?.url() &&
                    loaded.second.unavailable.isNotEmpty()
                ) {
                    loaded.second.copy(
                        items = loaded.second.items + previous.catalog.items.filter { it.kind in loaded.second.unavailable },
                    )
                } else {
                    loaded.second
                }
            val sources = saved.withResolvedSource(loaded.first)
            // Storage is written only when the list differs from the one already in state.
            if (sources != model.state.value.saved) {
                withContext(Dispatchers.IO) {
                    model.storage.saveSources(sources)
                }
            }
            Triple(loaded.first, loadedCatalog, sources)
        }
        model.mutableState.update { latest ->
            response.fold(
                onSuccess = { (_, loadedCatalog, sources) ->
                    val activeChanged = source.id != latest.saved.activeId
                    model.updatedCatalog(
                        latest.copy(
                            saved = sources,
                            page = if (refreshing || latest.loadingRemainingCatalog) latest.page else Page.Browser,
                            loading = false,
                            loadingRemainingCatalog = false,
                            notice = null,
                            previewId = if (activeChanged) null else latest.previewId,
                            pinnedChannels = if (activeChanged) emptyMap() else latest.pinnedChannels,
                        ),
                        loadedCatalog,
                    )
                },
                onFailure = { error ->
                    val message = error.userMessage()
                    latest.copy(
                        loading = false,
                        loadingRemainingCatalog = false,
                        notice = if (refreshing) message else latest.notice,
                        editError = if (refreshing) latest.editError else message,
                    )
                },
            )
        }
        response.onSuccess { (resolvedSource, loadedCatalog) ->
            model.catalogWrites.withLock {
                withContext(Dispatchers.IO) {
                    saveResolvedCatalog(model, resolvedSource, loadedCatalog)
                }
            }
        }
    }
}
