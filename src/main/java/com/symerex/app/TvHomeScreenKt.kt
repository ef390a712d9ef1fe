/*
 * Draws a TV home screen from an OceanState snapshot and sends user actions to OceanModel.
 * TvHomeScreenCompact derives live, sports, premiere, featured and shelf lists from the catalog
 * and keeps search, shortcut and carousel-title state locally. From that state it shows either
 * TvHomeResults or the home view, which is a carousel, a shortcut row and a live row. Three
 * FocusRequesters link the HOME button, the carousel poster and the featured shortcut, so D-pad up
 * and down move between them. When the page is a player with channels, a BrowserQueue column sits
 * on the right and moves between channels by relative steps.
 */
package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.LayoutDirection

// Second names this screen reads for the app's own members.
private fun Catalog.filter(predicate: (Media) -> Boolean) = items.filter(predicate)
private val OceanState.featuredSelection get() = catalog.featured
private val OceanState.selectedShelf get() = shelf
private val OceanState.newCatalogItems get() = FeaturedMedia.recent(catalog.items)
/**
 * Used as the key in both lazy lists, so ids must be unique within one list, because Compose lazy
 * layouts reject duplicate keys.
 */
private val Media.trackingKey get() = id
private fun OceanModel.openSettings() = options()
/**
 * Read by TvHomeResults to choose four grid columns instead of three.
 */
private val LocalTvOptimized = LocalTelevision
private val Ink = HomeInk

// A second TV home layout: a feed carousel (playing now, new, most popular), shortcuts
// with their descriptions and the open player's channel list beside it. The app's callers use
// TvHomeScreen.
@Composable
fun TvHomeScreenCompact(state: OceanState, model: OceanModel) {
    // homeFocus sits on the HOME button, carouselFocus on the carousel poster and featuredFocus on
    // the FEATURED shortcut. searchFocus sits on the search text field and is only attached while
    // search is open.
    val searchFocus = remember { FocusRequester() }
    val homeFocus = remember { FocusRequester() }
    val carouselFocus = remember { FocusRequester() }
    val featuredFocus = remember { FocusRequester() }

    // Recomputed only when the catalog value changes. Only live items with a non-null playback are
    // kept, so every later list built from live can be played.
    val live = remember(state.catalog) {
        state.catalog.filter { it.kind == MediaKind.LIVE && it.playback != null }
    }
    // Keeps a channel if its category contains either substring, ignoring case. Because it filters
    // live, every sports item is also playable.
    val sports = remember(live) {
        live.filter { it.category.contains("deport", ignoreCase = true) || it.category.contains("sports", ignoreCase = true) }
    }
    // The newest movies first.
    val premieres = remember(state.catalog) {
        FeaturedMedia.recent(state.catalog.filter { it.kind == MediaKind.MOVIE })
    }
    // Matches by title, not id, and keeps live's order rather than the order of the featured
    // names. Two channels with the same title both match. A missing selection gives an empty list.
    val homeFeatured = remember(state.featuredSelection, live) {
        val names = state.featuredSelection?.live.orEmpty()
        live.filter { it.title in names }
    }
    // Not remembered, so it is rebuilt on every recomposition. Movies must have playback, series
    // need not, and HOME or any other shelf yields the whole catalog. Search and favorites filter
    // within this list only.
    val shelfItems = when (state.selectedShelf) {
        Shelf.MOVIES -> state.catalog.filter { it.kind == MediaKind.MOVIE && it.playback != null }
        Shelf.SERIES -> state.catalog.filter { it.kind == MediaKind.SERIES }
        Shelf.LIVE -> live
        else -> state.catalog.items
    }
    // These use remember, not rememberSaveable, so they survive recomposition but reset when the
    // activity is recreated. The default title selects the live list in shown.
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var carouselTitle by remember { mutableStateOf("Jugando ahora") }
    var shortcut by remember { mutableStateOf<TvShortcut?>(null) }
    // Can be null when no keyboard controller is available, which is why every use goes through ?.
    // calls.
    val keyboardController = LocalSoftwareKeyboardController.current
    // The carousel title picks its source list. For "Más popular", the model's viewing history is
    // read from the most viewed down, each entry is mapped to the catalog item whose hashed media
    // key it counts, and entries with no match are dropped. homeFeatured is used only when the
    // title matches none of the three names.
    val shown = when {
            carouselTitle == "Jugando ahora" -> live
            carouselTitle == "Lo nuevo" -> state.newCatalogItems.filter {
                it.kind == MediaKind.LIVE && it.playback != null
            }
            // Runs on every recomposition while this title is selected. For each history entry it
            // hashes catalog items' media keys until one matches. Example: history {a: 3, b: 7}
            // gives b's item before a's, and a key with no catalog item vanishes.
            carouselTitle == "Más popular" -> model.viewingHistory.entries
                .sortedByDescending { it.value }
                .mapNotNull { entry -> state.catalog.items.firstOrNull { sha256(state.mediaKey(it)) == entry.key } }
                .filter { it.kind == MediaKind.LIVE && it.playback != null }
            homeFeatured.isNotEmpty() -> homeFeatured
            else -> live
    }

    // Closes search and shortcut results and returns to the home layout.
    fun showHome() {
        // Clearing query means the next search starts empty. Setting shortcut to null together
        // with searchOpen to false is what brings the home view back.
        keyboardController?.hide()
        searchOpen = false
        query = ""
        shortcut = null
    }

    // Shows the shortcut's results; featured and sports also start their first playable live channel.
    fun openShortcut(target: TvShortcut) {
        // The shortcut is set before the switch, so PREMIERES and FAVORITES still open their
        // result list but leave playback alone through the early return.
        shortcut = target
        val source = when (target) {
            TvShortcut.FEATURED -> live
            TvShortcut.SPORTS -> sports
            else -> return
        }
        // The chosen list is passed along with the channel, the same way the carousel and tiles
        // pass their visible lists.
        source.firstOrNull { it.kind == MediaKind.LIVE && it.playback != null }?.let { model.open(it, true, source) }
    }

    // Keyed on Unit, so the reload runs once each time this screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) {
        model.reload()
    }
    Row(Modifier.fillMaxSize().background(Ink)) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            // Example: a 1000×600 dp area is not condensed, while 800×600 is, because its width is
            // under 825 dp.
            val condensed = maxHeight < 480.dp || maxWidth < 825.dp
            // Example: 600 dp of height gives 258 dp. 300 dp gives 129, raised to 140. 1000 dp
            // gives 430, lowered to 380.
            val heroHeight = (maxHeight * 0.43f).coerceIn(140.dp, 380.dp)
            // 36 dp is the three 12 dp gaps of the live LazyRow, so four cards exactly fill the
            // width. Example: 1000 dp gives cards of 241 dp.
            val cardWidth = (maxWidth - 36.dp) / 4
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (condensed) 8.dp else 12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    OceanNetLogo()
                    Shelf.entries.forEach {
                        // Down from HOME points at the poster only while the carousel is composed,
                        // so focus never targets a requester with no node. Otherwise default focus
                        // search decides.
                        val shelfModifier = if (it == Shelf.HOME) Modifier.focusRequester(homeFocus).focusProperties {
                            if (!searchOpen && shortcut == null && shown.isNotEmpty()) down = carouselFocus
                        } else Modifier
                        // Only HOME is primary, which gives it the Accent background. Other
                        // shelves change shelfItems through selectShelf, and that changes the
                        // search scope and the favorites results.
                        TvHomeNavigation(it.title, condensed, it == Shelf.HOME, tvNavigationIcon(it), shelfModifier, {
                            if (it == Shelf.HOME) {
                                showHome()
                            } else model.selectShelf(it)
                        })
                    }
                    TvHomeNavigation("Opciones", condensed, symbol = Symbol.SETTINGS, action = model::openSettings)
                    // The first press opens search, and TvHomeResults then focuses the field when
                    // it first appears. A later press, with search already open, refocuses the
                    // field and shows the keyboard explicitly.
                    TvHomeNavigation("Buscar", condensed, symbol = Symbol.SEARCH) {
                        if (searchOpen) {
                            searchFocus.requestFocus()
                            keyboardController?.show()
                        } else {
                            shortcut = null
                            searchOpen = true
                        }
                    }
                }
                // The results view replaces the carousel, the shortcut row and the live row as a
                // whole.
                if (searchOpen || shortcut != null) {
                    // Recomputed whenever any listed key changes, including favorites and the
                    // active saved entry.
                    val visibleItems = remember(searchOpen, query, shortcut, live, sports, premieres, shelfItems, state.favorites, state.saved.active) {
                        val needle = query.trim()
                        // A blank or all-space query yields nothing, so the placeholder shows
                        // instead of the whole shelf. The needle is trimmed, so "  news " matches
                        // titles containing "news".
                        if (searchOpen && needle.isBlank()) emptyList()
                        else if (searchOpen) shelfItems.filter {
                            it.title.contains(needle, true) || it.category.contains(needle, true)
                        }
                        else when (shortcut) {
                            TvShortcut.FEATURED -> live
                            TvShortcut.SPORTS -> sports
                            TvShortcut.PREMIERES -> premieres
                            else -> shelfItems.filter {
                                sha256(state.mediaKey(it)) in state.favorites
                            }
                        }
                    }
                    TvHomeResults(
                        searchOpen = searchOpen,
                        query = query,
                        onQueryChange = { query = it },
                        shortcut = shortcut,
                        searchBox = searchFocus,
                        homeFocus = homeFocus,
                        tiles = visibleItems,
                        state = state,
                        model = model
                    )
                } else {
                // Playback receives shown, the list on screen. The fallback notice appears only
                // when featured names are configured but none matched a live channel.
                if (shown.isNotEmpty()) TvHomeCarousel(shown, heroHeight, condensed, carouselTitle, { carouselTitle = it }, carouselFocus, homeFocus, featuredFocus, action = { model.open(it, true, shown) })
                else if (state.featuredSelection?.live?.isNotEmpty() == true && homeFeatured.isEmpty()) Text("Los canales destacados no están disponibles.", color = Muted)

                // Each shortcut gets weight 1, so the four share the width equally. The preview is
                // the first item of the matching list, and FAVORITES has none.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TvShortcut.entries.forEach {
                        val firstLive = when (it) {
                            TvShortcut.FEATURED -> live.firstOrNull()
                            TvShortcut.SPORTS -> sports.firstOrNull()
                            TvShortcut.PREMIERES -> premieres.firstOrNull()
                            TvShortcut.FAVORITES -> null
                        }
                        // Only FEATURED carries featuredFocus, so down from the poster always
                        // lands on the first shortcut.
                        val shortcutModifier = if (it == TvShortcut.FEATURED) Modifier.weight(1f).focusRequester(featuredFocus) else Modifier.weight(1f)
                        TvHomeShortcut(it, firstLive, condensed, shortcutModifier) { openShortcut(it) }
                    }
                }

                // With no live channels the row gives way to a status line: state.notice wins over
                // the loading or empty text.
                if (live.isNotEmpty()) {
                    Text("Canales en vivo", fontWeight = FontWeight.Bold, fontSize = if (condensed) 19.sp else 22.sp, modifier = Modifier.semantics { heading() })
                    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(live, key = { it.trackingKey }) {
                            TvHomeLibraryTile(model, it, Modifier.width(cardWidth), live)
                        }
                    }
                } else {
                    Text(state.notice ?: if (state.loading) "Cargando catálogo…" else "Sin canales en vivo", color = Muted)
                    // The reload button appears only once loading has finished and a saved entry
                    // is active.
                    if (!state.loading && state.saved.active != null) TvHomeNavigation("Recargar catálogo", condensed, action = model::reload)
                }
                }
            }
        }
        // The queue is the channel list of an open live player.
        val player = state.page as? Page.Player
        val queue = player?.channels.orEmpty()
        // The queue panel needs both an open player and at least one queued channel.
        if (player != null && queue.isNotEmpty()) {
            // This is -1 when the playing id is not in the queue, so no row is highlighted and
            // selecting row i steps by i + 1. Example: playing 2, selecting 5 steps +3 and
            // selecting 0 steps -2.
            val playing = queue.indexOfFirst { it.id == player.channelId }
            BrowserQueue(queue, playing, onNext = { model.stepLiveChannel(1) }, onPrevious = { model.stepLiveChannel(-1) }, onSelect = { model.stepLiveChannel(it - playing) })
        }
    }
}

/**
 * Shows the search field or the shortcut title above a fixed-column grid of tiles, or a
 * placeholder when the list is empty. Its contents come wholly from the caller's filtered list.
 */
@Composable
private fun TvHomeResults(
    searchOpen: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    shortcut: TvShortcut?,
    searchBox: FocusRequester,
    homeFocus: FocusRequester,
    tiles: List<Media>,
    state: OceanState,
    model: OceanModel
) {
    val isTv = LocalTvOptimized.current
    // Runs once when this view enters composition, after the text field's requester has been
    // attached in the same pass. Later focus requests come from the Search button.
    LaunchedEffect(Unit) { if (searchOpen) searchBox.requestFocus() }
    Column(Modifier.fillMaxSize()) {
        Text(
            if (searchOpen) "Resultados" else shortcut?.title.orEmpty(),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() }
        )
        if (searchOpen) {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = Ink, fontSize = 12.sp),
                modifier = Modifier
                    .focusRequester(searchBox)
                    .fillMaxWidth()
                    .height(38.dp)
                    .background(HomeSurface, RoundedCornerShape(6.dp))
            )
        }
        if (tiles.isEmpty()) {
            Text(
                if (searchOpen) "Buscar en toda la biblioteca" else "No hay resultados.",
                color = Muted
            )
        } else {
            // On TV four columns are used, elsewhere three.
            val columns = if (isTv) 4 else 3
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(tiles, key = { it.trackingKey }) {
                    TvHomeLibraryTile(model, it, Modifier, tiles)
                }
            }
        }
    }
}

/**
 * Wraps TvMediaCard, passing the same open call for both open and play. The card picks one by
 * kind, so either path opens the item within tiles. The width parameter is a Modifier applied as
 * is.
 */
@Composable
private fun TvHomeLibraryTile(
            model: OceanModel,
            item: Media,
            width: Modifier,
            tiles: List<Media>
) {
    TvMediaCard(
        item = item,
        modifier = Modifier
            .then(width),
        onOpen = { model.open(item, true, tiles) },
        onPlay = { model.open(item, true, tiles) }
    )
}

@Composable
private fun TvHomeShortcut(
    shortcut: TvShortcut,
    media: Media?,
    condensed: Boolean,
    modifier: Modifier,
    action: () -> Unit
) {
    // The merged description repeats the visible fallback text, so screen readers hear the
    // shortcut title and then the preview or fallback.
    Column(modifier.background(HomeSurface).clickable(onClick = action, role = Role.Button).padding(10.dp).semantics(mergeDescendants = true) { contentDescription = "${shortcut.title}, ${media?.title ?: if (shortcut == TvShortcut.FAVORITES) "Biblioteca" else "Sin contenido destacado"}" }) {
        Text(shortcut.title, fontSize = if (condensed) 11.sp else 12.sp, fontWeight = FontWeight.Bold)
        Text(
            shortcut.description,
            color = HomeMuted,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            media?.title ?: if (shortcut == TvShortcut.FAVORITES) "Biblioteca" else "Sin contenido destacado",
            fontSize = if (condensed) 11.sp else 10.sp,
            color = Ink,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/**
 * A focusable, clickable row of optional icon and bold text, used for shelves, arrows, queue
 * controls and channel rows.
 */
@Composable
private fun TvHomeNavigation(
    text: String,
    condensed: Boolean,
    primary: Boolean = false,
    symbol: Symbol? = null,
    modifier: Modifier = Modifier,
    action: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    // Reading the state here recomposes the row whenever focus enters or leaves it.
    val focused = source.collectIsFocusedAsState().value
    Row(
        modifier
            .semantics(mergeDescendants = true) {
                this.contentDescription = text
            }
            .focusProperties { canFocus = true }
            .background(if (focused) ActiveTab.copy(alpha = .55f) else if (primary) Accent else HomeSurface)
            .clickable(interactionSource = source, indication = null, onClick = action)
            .padding(horizontal = if (condensed) 10.dp else 16.dp, vertical = if (condensed) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (symbol != null) {
            IconShape(symbol, Ink, Modifier.size(if (condensed) 13.dp else 15.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text,
            color = Ink,
            fontSize = if (condensed) 10.sp else 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Shows one featured item at a time and advances it on a timer. Optional arrows switch the feed
 * title.
 */
@Composable
private fun TvHomeCarousel(
    featured: List<Media>,
    heroHeight: Dp,
    condensed: Boolean,
    title: String,
    onTitleChange: (String) -> Unit,
    posterFocus: FocusRequester,
    homeFocus: FocusRequester,
    featuredFocus: FocusRequester,
    action: (Media) -> Unit
) {
    // Keyed on the list size, so a size change resets to 0 before featured[index] is read and the
    // index stays in range. A same-size list with other items keeps the index.
    var index by remember(featured.size) { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Replaces the poster's own semantics, so screen readers hear the position, e.g. "2 de 5",
    // rather than the title.
    val rotationDescription = "Selección destacada de TV, ${index + 1} de ${featured.size}"
    // Rotates the featured item while the screen is resumed.
    LaunchedEffect(featured.size) {
        if (featured.isEmpty()) return@LaunchedEffect
        while (true) {
            delay(4500)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                index = (index + 1) % featured.size
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().height(heroHeight),
        horizontalArrangement = Arrangement.spacedBy(if (condensed) 12.dp else 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrows are dropped in condensed layouts. Each sets a fixed title rather than
        // cycling, and true here selects the compact padding.
        if (!condensed) TvHomeNavigation("‹", true, modifier = Modifier.width(38.dp)) {
            onTitleChange("Más popular")
        }
        // Safe only because the caller composes the carousel solely for a non-empty list.
        val item = featured[index]
        val dir = LocalLayoutDirection.current
        val open = { action(item) }
        TvHomePoster(
            item,
            Modifier
                .weight(1f)
                .focusRequester(posterFocus)
                .focusProperties {
                    // Up returns to HOME and down goes to the FEATURED shortcut, mirroring HOME's
                    // down link.
                    up = homeFocus
                    down = featuredFocus
                }
                .clearAndSetSemantics {
                    contentDescription = rotationDescription
                },
            dir,
            title,
            open
        )
        if (!condensed) TvHomeNavigation("›", true, modifier = Modifier.width(38.dp)) {
            onTitleChange("Lo nuevo")
        }
    }
}

// A catalog card of this home: the artwork over the title. Live channels play, other items open.
@Composable
private fun TvMediaCard(item: Media, modifier: Modifier, onOpen: () -> Unit, onPlay: () -> Unit) {
    // Clicks are disabled when canOpen is false.
    Column(
        modifier
            .tvFocusBorder()
            .clickable(enabled = item.canOpen, role = Role.Button, onClick = if (item.kind == MediaKind.LIVE) onPlay else onOpen)
    ) {
        // Live channels use a 16:9 frame and other kinds 4:3.
        Artwork(item, Modifier.fillMaxWidth().aspectRatio(if (item.kind == MediaKind.LIVE) 16f / 9f else 4f / 3f), item.kind != MediaKind.LIVE)
        Text(item.displayTitle, Modifier.padding(8.dp), maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
    }
}

// The carousel's poster: the item's artwork with the feed title and the item's name over it.
@Composable
private fun TvHomePoster(item: Media, modifier: Modifier, dir: LayoutDirection, title: String, open: () -> Unit) {
    // The clip rounds the artwork and the overlay text area alike. The whole poster is one button
    // that opens the current item.
    Box(modifier.fillMaxHeight().clip(RoundedCornerShape(16.dp)).tvFocusBorder().clickable(role = Role.Button, onClick = open)) {
        Artwork(item, Modifier.matchParentSize(), true)
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            // The feed title, for example "Lo nuevo", is drawn in the surface color over the
            // artwork.
            Text(title, color = HomeSurface, fontSize = 14.sp)
            Text(item.displayTitle, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// The open player's channel list beside this home: previous, next and one row per channel.
@Composable
private fun BrowserQueue(channels: List<Media>, playing: Int, onNext: () -> Unit, onPrevious: () -> Unit, onSelect: (Int) -> Unit) {
    // Its fixed 260 dp width is taken first, and the weighted home column gets the rest.
    Column(Modifier.width(260.dp).fillMaxHeight().background(HomeSurface).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TvHomeNavigation("Anterior", true, action = onPrevious)
            TvHomeNavigation("Siguiente", true, action = onNext)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are keyed by channel id, so ids must be unique. The playing row is marked by
            // passing primary as true.
            itemsIndexed(channels, key = { _, channel -> channel.id }) { index, channel ->
                TvHomeNavigation(channel.displayTitle, true, index == playing, modifier = Modifier.fillMaxWidth()) { onSelect(index) }
            }
        }
    }
}
