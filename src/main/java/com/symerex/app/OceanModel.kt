/*
 * Keeps all screen state in one state flow and rewrites it through update, which turns each action
 * into a transform of the current OceanState. start runs once: it restores saved sources and the
 * stored catalog, and then calls reload if a source is active. connect, activate, reload and
 * remove start background tasks in the view model scope, and those tasks write their results back
 * into the same flow. Navigation methods swap the page value, while open, stepLiveChannel and play
 * build player pages and count live views. Favourites, movie progress and view counts are keyed by
 * sha256 of the media key and are saved to storage unless the state is the demo.
 */
package com.symerex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class OceanModel(application: Application) : AndroidViewModel(application) {
    internal val storage = OceanStorage(application)
    internal val mutableState = MutableStateFlow(OceanState())
    val state = mutableState.asStateFlow()
    /**
     * Live view counts keyed by sha256 of the media key. readRestoredState fills this map, and
     * updatedCatalog reads it to choose the preview channel.
     */
    internal var viewingHistory = emptyMap<String, Int>()
    /**
     * The source the programme cache belongs to. When the active source differs from it, the cache
     * is emptied before any lookup.
     */
    private var programmeSource: Source? = null
    /**
     * Maps an item id to the looked-up programme, which may be null, and the instant the entry
     * stops counting as a hit.
     */
    private val programmes = mutableMapOf<String, Pair<LiveProgramme?, Instant>>()
    internal val catalogWrites = Mutex()
    /**
     * Makes start run only once per view model, so a later call does nothing, even with a
     * different demo flag.
     */
    private var started = false

    fun start(demo: Boolean) {
        if (started) return
        started = true
        // Demo mode replaces the state outright and reads nothing from storage.
        if (demo) { mutableState.value = demoState(); return }
        viewModelScope.launch {
            result { readRestoredState() }
                .onSuccess { saved ->
                    mutableState.value = saved.copy(catalog = Catalog()).updatedCatalog(saved.catalog)
                    // With an active source, the stored catalog shows at once and reload then
                    // refreshes it.
                    if (saved.saved.active != null) reload()
                }.onFailure { update { copy(loading = false, restored = true, notice = "No se pudieron leer los servidores guardados.") } }
        }
    }
    fun selectShelf(shelf: Shelf) = update { copy(shelf = shelf) }
    fun pinChannel(category: String, id: String?) = update {
        // A null id removes the category's pin. Any other id replaces the earlier pin for that
        // category.
        copy(pinnedChannels = id?.let { pinnedChannels + (category to it) } ?: (pinnedChannels - category))
    }
    fun toggleLivePreviewMuted() = update { copy(livePreviewMuted = !livePreviewMuted) }

    // Cached per channel until the programme ends, or for two minutes when none is known.
    internal suspend fun programme(item: Media): LiveProgramme? {
        val source = state.value.saved.active ?: return null
        // Only live items with a provider id on an XTREAM source can have a programme. Any other
        // item gets null and leaves the cache untouched.
        if (source.mode != SourceMode.XTREAM || item.kind != MediaKind.LIVE || item.providerId == null) return null
        if (programmeSource != source) { programmes.clear(); programmeSource = source }
        // A cached entry counts only while now is before its expiry. An expired entry falls
        // through and is overwritten below.
        programmes[item.id]?.takeIf { (_, expiresAt) -> Instant.now() < expiresAt }?.let { (cached, _) -> return cached }
        val result = result { ProgrammeLookup(source, item)() }
        // The lookup suspends, so the active source can change meanwhile. A result for a source
        // that is no longer active is dropped and not cached.
        if (state.value.saved.active != source) return null
        val programme = result.getOrNull()
        // A failed or empty lookup is cached as null for 120 seconds, so a miss at time t is not
        // retried before t plus 120 s. A found programme is kept until its end.
        programmes[item.id] = programme to (programme?.end ?: Instant.now().plusSeconds(120))
        return programme
    }

    fun options() = update { copy(page = Page.Options, editError = null) }
    fun login() = update { copy(page = Page.Login, editError = null) }
    fun edit(source: Source? = null, server: IromanServer? = null) = update { copy(page = Page.Server(source, server), editError = null) }
    fun authorize(server: IromanServer) = update { copy(page = Page.Server(null, server), editError = null) }
    /**
     * A player goes back to the page it was opened from. Server and login pages go to the browser
     * when no source is active, and to options otherwise.
     */
    fun back() = update { copy(page = when {
        page is Page.Player -> page.previous
        page is Page.Server || page == Page.Login -> if (saved.active == null) Page.Browser else Page.Options
        else -> Page.Browser
    }, editError = null) }

    fun open(item: Media, fullscreen: Boolean = false, channels: List<Media>? = null) {
        val current = state.value
        // Locked adult items don't open.
        if (item.isAdult && !current.adultUnlocked) return
        // Movies and provider series open a details page tied to the active source. Any other item
        // needs a playback URL, and non-live items go straight to play.
        if (item.kind == MediaKind.MOVIE || (item.kind == MediaKind.SERIES && item.providerId != null)) {
            update { copy(page = Page.Details(item, current.saved.active)) }
        } else {
            val playback = item.playback ?: return
            if (item.kind != MediaKind.LIVE) { play(item.title, playback, item.alternate, fullscreen, adult = item.isAdult); return }
            // An open player keeps the channel set it started with.
            if (current.page is Page.Player) return
            // The channel set is the given list, or the visible items when none is given, reduced
            // to playable live channels the adult lock allows.
            val selectable = (channels ?: current.visibleItems).filter { it.kind == MediaKind.LIVE && it.playback != null && (current.adultUnlocked || !it.isAdult) }
            recordLiveView(current, item)
            // If the chosen channel is missing from the filtered set, the player gets only that
            // channel, so stepping does nothing.
            update {
                copy(
                    page = Page.Player(
                        title = item.displayTitle, url = playback, alternate = item.alternate, previous = this.page, fullscreen = fullscreen,
                        live = true, adult = item.isAdult, channels = selectable.takeIf { selectable.any { it.id == item.id } } ?: listOf(item), channelId = item.id
                    ),
                    previewId = item.id
                )
            }
        }
    }

    // Steps through the channel set the player was opened with, wrapping around at both ends.
    fun stepLiveChannel(offset: Int) {
        val current = state.value
        val player = current.page as? Page.Player ?: return
        if (player.channels.size < 2) return
        // A current channel id that is no longer in the list stops the step.
        val index = player.channels.indexOfFirst { it.id == player.channelId }.takeIf { it >= 0 } ?: return
        // floorMod keeps negative offsets in range. With 5 channels at index 0, offset -1 gives
        // floorMod(-1, 5) = 4, the last channel; at index 4, offset 1 gives 0.
        val next = player.channels[Math.floorMod(index + offset, player.channels.size)]
        val playback = next.playback ?: return
        // A locked adult channel ends the step rather than being skipped, so the player stays on
        // the current channel.
        if (next.isAdult && !current.adultUnlocked) return
        recordLiveView(current, next)
        update {
            copy(
                page = player.copy(
                    title = next.displayTitle,
                    url = playback,
                    alternate = next.alternate,
                    adult = next.isAdult,
                    channelId = next.id
                ),
                previewId = next.id
            )
        }
    }
    /**
     * Adds one to the item's count, so a count of 2 becomes 3. The whole map is then written to
     * storage unless the snapshot is the demo.
     */
    private fun recordLiveView(snapshot: OceanState, item: Media) {
        val key = sha256(snapshot.mediaKey(item))
        viewingHistory = viewingHistory + (key to (viewingHistory[key] ?: 0) + 1)
        if (!snapshot.demo) storage.saveLiveViews(viewingHistory)
    }

    fun play(title: String, url: String, alternate: String? = null, fullscreen: Boolean = false, live: Boolean = false, adult: Boolean = false, progressKey: String? = null) = update {
        // The item counts as adult if play was called for an adult item or from the details page
        // of an adult item.
        val adultDetail = adult || (page as? Page.Details)?.item?.isAdult == true
        // An open player or a locked adult item leaves the state unchanged, so players never
        // stack.
        if (page is Page.Player || (adultDetail && !adultUnlocked)) this else copy(page = Page.Player(title, url, alternate, page, fullscreen, live, adultDetail, progressKey))
    }
    private fun movieKey(item: Media) = sha256(state.value.mediaKey(item))
    fun movieProgress(item: Media) = storage.movieProgress(movieKey(item))
    fun playMovie(item: Media, fromStart: Boolean = false) {
        val url = item.playback ?: return
        val key = movieKey(item)
        // Starting over stores progress 0 under the same key before play is called.
        if (fromStart) storage.saveMovieProgress(key, 0)
        play(item.title, url, item.alternate, adult = item.isAdult, progressKey = key)
    }
    fun clearAdultError() = update { copy(adultError = null) }
    fun unlockAdult(pin: String, confirmation: String) {
        // Five wrong PINs in a row block further attempts for a minute.
        if (storage.adultRetryAfter > System.currentTimeMillis()) {
            update { copy(adultError = "Espera un minuto antes de intentarlo de nuevo.") }
            return
        }
        // Only 4 to 8 ASCII digits pass. For example, "123" or "12a4" is rejected before storage
        // is read.
        if (pin.length !in 4..8 || pin.any { it !in '0'..'9' }) {
            update { copy(adultError = "Introduce un PIN de 4 a 8 dígitos.") }
            return
        }
        // Storage errors are reported with a generic message.
        val error = runCatching {
            val existing = storage.adultPIN()
            when {
                // With no stored PIN, this call sets one: the confirmation must match, and then
                // the PIN is saved and the unlock goes ahead.
                existing == null && pin != confirmation -> "Los PIN no coinciden."
                existing == null -> { storage.saveAdultPIN(pin); null }
                existing != pin -> {
                    val attempts = storage.adultPINAttempts + 1
                    // Each mismatch raises the counter. The fifth sets a lockout 60 000 ms ahead
                    // and resets the counter to 0, so five more tries are allowed after the
                    // minute.
                    if (attempts >= 5) { storage.adultRetryAfter = System.currentTimeMillis() + 60_000; storage.adultPINAttempts = 0 }
                    else storage.adultPINAttempts = attempts
                    "El PIN no coincide."
                }
                else -> null
            }
        }.getOrElse { "No se pudo acceder al PIN guardado." }
        // The counter is cleared on first setup or a match. A storage failure gets the generic
        // message and leaves the counter as it was.
        if (error == null) storage.adultPINAttempts = 0
        // On success the catalog is reapplied, so adult items become visible and the preview may
        // change.
        update { error?.let { copy(adultError = it) } ?: copy(adultUnlocked = true, adultPINConfigured = true, adultError = null).updatedCatalog(catalog) }
    }
    fun lockAdult() = update {
        if (!adultUnlocked) return@update this
        // An adult player or details page falls back to the browser. A non-adult player keeps
        // playing but loses adult channels from its step set.
        val next = when (val current = page) {
            is Page.Player -> if (current.adult) Page.Browser
            else current.copy(channels = current.channels.filterNot(Media::isAdult))
            is Page.Details -> if (current.item.isAdult) Page.Browser else current
            else -> current
        }
        // Reapplying the catalog hides adult items and replaces the preview if it is no longer
        // listed.
        copy(page = next, adultUnlocked = false).updatedCatalog(catalog)
    }
    fun favorite(item: Media) {
        val current = state.value
        val key = sha256(current.mediaKey(item))
        // Toggles the hashed key. Storage is written before the state update and is skipped in the
        // demo.
        val next = if (key in current.favorites) current.favorites - key else current.favorites + key
        if (!current.demo) storage.saveFavorites(next)
        update { copy(favorites = next) }
    }
    /**
     * Without an active source this does nothing. Otherwise it reloads that source with the
     * current saved list and clears the notice.
     */
    fun reload() { val snapshot = state.value; load(snapshot.saved.active ?: return, snapshot.saved, refreshing = true) }
    fun connect(source: Source, replacing: Source?) {
        val saved = state.value.saved
        // A source for the same server and user keeps the id of the entry it replaces or duplicates.
        val duplicate = saved.entries.find { it.matchesServer(source) && it.username == source.username }
        // An edit is refused when a different entry already has the same server and user. A new
        // source that duplicates an entry updates that entry instead.
        if (replacing != null && duplicate != null && duplicate.id != replacing.id) {
            update { copy(editError = "Ya hay un servidor guardado con esta dirección y usuario.") }
            return
        }
        // The id comes from the replaced entry, then the duplicate, then the source itself. A
        // server already saved under id a therefore reuses a rather than adding a second entry.
        val id = replacing?.id ?: duplicate?.id ?: source.id
        val stored = source.copy(id = id)
        // An existing id is replaced in place, which keeps the list order, and a new id is
        // appended. The list only reaches load here, not the state.
        val entries = if (saved.entries.any { it.id == stored.id }) {
            saved.entries.map { if (it.id == stored.id) stored else it }
        } else saved.entries + stored
        load(stored, saved = SavedSources(entries, stored.id))
    }
    fun signIn(username: String, password: String) {
        // A blank username or an empty password is ignored. The username is trimmed, while the
        // password stays as typed.
        if (username.isBlank() || password.isEmpty()) return
        connect(
            source = Source(username = username.trim(), password = password, managed = true),
            replacing = null
        )
    }

    fun activate(source: Source, server: IromanServer? = null) {
        val authorized = (server?.link(source) ?: source)
        // The active id comes from the source passed in, not from the linked result.
        load(authorized, state.value.saved.copy(activeId = source.id))
    }

    fun remove(source: Source) {
        // Ignored while a load or another removal is running.
        if (state.value.loading) return
        val wasActive = state.value.saved.activeId == source.id
        // Removing the active source leaves no active id. Removing any other source keeps the
        // current one.
        val proposed = SavedSources(state.value.saved.entries.filterNot { it.id == source.id }, if (wasActive) null else state.value.saved.activeId)
        // Setting loading before the launch also blocks load and further removals until the task
        // ends.
        update { copy(loading = true, editError = null) }
        viewModelScope.launch {
            // A failure of the removal task is thrown in it, so result turns it into the failure
            // branch.
            val saved = result { RemoveSourceTask(this@OceanModel, proposed, source)() }
            update {
                // Removing the active source clears the catalog and pins and goes to the browser.
                // Removing any other source keeps them, goes to options and keeps the notice.
                saved.fold(
                    onSuccess = { copy(saved = proposed, catalog = if (wasActive) Catalog() else catalog, page = if (wasActive) Page.Browser else Page.Options, loading = false, notice = if (wasActive) null else notice, pinnedChannels = if (wasActive) emptyMap() else pinnedChannels) },
                    onFailure = { copy(loading = false, editError = "No se pudo eliminar el servidor.") }
                )
            }
        }
    }

    private fun load(source: Source, saved: SavedSources, refreshing: Boolean = false) {
        // The snapshot is taken before loading is set, and the load task receives this pre-load state.
        val base = state.value
        // Ignored while a load or removal is running, and always ignored in the demo.
        if (base.loading || base.demo) return
        // A refresh clears the notice, while a connect or activation keeps it.
        update { copy(loading = true, notice = if (refreshing) null else notice, editError = null) }
        // The task merges the result or the failure's message into the latest state itself.
        viewModelScope.launch(block = LoadOceanTask(base, refreshing, this@OceanModel, saved, source))
    }

    /**
     * Reads, transforms and retries until compareAndSet succeeds, so a change made between the
     * read and the write is not lost. One call can therefore run the transform more than once.
     */
    private fun update(transform: OceanState.() -> OceanState) {
        var previous: OceanState
        var next: OceanState
        do {
            previous = mutableState.value
            next = transform(previous)
        } while (!mutableState.compareAndSet(previous, next))
    }

    /**
     * Makes the private extension available to package code that holds its own OceanState.
     */
    internal fun updatedCatalog(state: OceanState, catalog: Catalog): OceanState = state.updatedCatalog(catalog)

    private fun OceanState.updatedCatalog(catalog: Catalog): OceanState {
        // Adult items are dropped unless unlocked, and only live items with playback can become
        // the preview.
        val visible = if (adultUnlocked) catalog.items else catalog.items.filterNot(Media::isAdult)
        val liveItems = visible.filter { it.kind == MediaKind.LIVE && it.playback != null }
        // Keeps the current preview if it is still listed, else the most watched channel, else a random one.
        fun watches(item: Media) = viewingHistory[sha256(mediaKey(item))] ?: 0
        val previewId = previewId?.takeIf { current -> liveItems.any { it.id == current } }
            ?: liveItems.takeIf { viewingHistory.isNotEmpty() }?.maxWithOrNull(compareBy(::watches))?.takeIf { watches(it) > 0 }?.id
            ?: liveItems.randomOrNull()?.id
        return copy(catalog = catalog, previewId = previewId)
    }
}

/**
 * Four live channels and one movie sharing a stream, with the first channel as the preview and the
 * demo flag set so nothing is saved.
 */
private fun demoState(): OceanState {
    val channels = listOf(
        Media("demo:1", "Océano", "Demostración", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
        Media("demo:2", "Horizonte", "Entretenimiento", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
        Media("demo:3", "Costa Noticias", "Noticias", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
        Media("demo:4", "Pacífico Deportes", "Deportes", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
    )
    val movie = Media(
        id = "demo:movie",
        title = "Angel One",
        category = "Demostración",
        kind = MediaKind.MOVIE,
        playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8",
        synopsis = "Una muestra de vídeo para comprobar la ficha, la sinopsis y los controles de reproducción.",
        artwork = null,
    )
    return OceanState(
        catalog = Catalog(channels + movie),
        loading = false,
        previewId = channels.first().id,
        demo = true,
    )
}
