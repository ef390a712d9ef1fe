/*
 * Builds the Compose UI of the browse screen: the per-shelf pager pages, the home dashboard, guide
 * rows with live programme progress, looping carousels, poster grids, media cards and the bottom
 * shelf bar. ShelfPage sends the home shelf to OceanDashboard and every other shelf to
 * SectionPage. OceanDashboard keeps the search text, filter and visible limit in saveable state
 * keyed by the active account, and passes them as MutableState objects to dashboardColumn, whose
 * items read and write them directly. Media cards share Artwork, which falls back to a kind icon,
 * and Favorite, which toggles through the model. Most lazy lists are keyed by media id, so ids
 * within one list must be distinct.
 */
package com.symerex.app

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Reads the query that is handed to the section page as its pending query.
private fun pendingQuery(state: MutableState<String>) = state.value
/**
 * One pager page per shelf. The home shelf returns early with the dashboard and skips the section
 * layout. Every other shelf gets a SectionPage built from the media of its kind, or from the
 * favourites when the shelf has no kind.
 */
@Composable
internal fun PagerScope.ShelfPage(
    shelf: Shelf,
    state: OceanState,
    model: OceanModel,
    actions: AccountActions,
    visible: List<Media>,
    byKind: Map<MediaKind, List<Media>>,
    query: String,
    searching: Boolean,
    category: String?,
    onCategory: (String?) -> Unit,
    showFilters: Boolean,
    onShowFilters: (Boolean) -> Unit,
    showAll: Boolean,
    onShowAll: (Boolean) -> Unit,
) {
    // Compares the page's own shelf with the shelf in state, so only the page the user is on
    // counts as current. The dashboard uses this as its content-focus flag, and the section page
    // uses it to decide whether it receives the search query.
    val isCurrent = state.shelf == shelf
    if (shelf == Shelf.HOME) {
        OceanDashboard(state, model, visible, byKind, isCurrent)
        return
    }
    Box(Modifier.fillMaxSize().oceanBackground(), contentAlignment = Alignment.TopStart) {
        // Shelves without a media kind show the favourites out of all media.
        val sectionItems = shelf.kind?.let { byKind[it].orEmpty() }
            ?: remember(visible, state.favorites, state.saved.active) {
                // The favourites list is remembered against visible, the favourite set and the
                // active account, so the hash check in isFavorite runs only when one of them
                // changes. An empty favourite set skips the filter altogether.
                if (state.favorites.isEmpty()) emptyList() else visible.filter { it.isFavorite(state) }
            }
        // Only the current page gets the live search; other pages get "", so off-screen pages
        // don't react to typing. The configured live category applies until a category is chosen.
        SectionPage(
            shelf = shelf,
            entries = sectionItems,
            state = state,
            model = model,
            searching = searching,
            query = if (isCurrent) query else "",
            category = category,
            all = showAll,
            useDefaultLiveCategory = showFilters,
            actions = actions,
            chooseCategory = { onShowFilters(false); onCategory(it) },
            showAll = { onShowAll(true) },
            leaveAll = { onShowAll(false) },
        )
    }
}

/**
 * Runs when search text changes. It stores the new text as the pending query, turns live search
 * off on the LIVE shelf only, and closes the filter panel on every shelf.
 */
private fun onQueryChanged(
    shelf: Shelf,
    outgoingQuery: MutableState<String>,
    searchActive: MutableState<Boolean>,
    filterOpen: MutableState<Boolean>,
    value: String,
) {
    // The LIVE shelf is the only one whose active-search flag is cleared by typing, so its search
    // mode has to be entered again after an edit.
    setPendingQuery(outgoingQuery, value); if (shelf == Shelf.LIVE) searchActive.value = false
    filterOpen.value = false
}

/** Moves the swipe surface to a shelf. */
private fun onShelfSelected(scope: CoroutineScope, pagerState: PagerState, destination: Shelf) {
    // Pager pages follow Shelf declaration order, so a shelf's ordinal is its page index. The
    // scroll animation is a suspend call, so it runs in the given scope instead of blocking the
    // caller.
    scope.launch { pagerState.animateScrollToPage(destination.ordinal) }
}

// Readers and writers for the screen's remembered state.
private fun showingDetails(state: MutableState<Boolean>) = state.value
private fun setShowingDetails(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Each accessor only reads or writes the value of the state object it is given and holds nothing
 * of its own.
 */
private fun searchQuery(state: MutableState<String>) = state.value
private fun isSearchActive(state: MutableState<Boolean>) = state.value
private fun setSearchActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFilterOpen(state: MutableState<Boolean>) = state.value
private fun setPendingQuery(state: MutableState<String>, value: String) { state.value = value }

// Dashboard of the browse screen with a filterable, searchable media list.
@Composable
private fun OceanDashboard(
    state: OceanState,
    model: OceanModel,
    visibleMedia: List<Media>,
    grouped: Map<MediaKind, List<Media>>,
    contentFocus: Boolean,
) {
    // All three states are keyed by the active account id. Switching accounts resets them to an
    // empty search, the ALL filter and a limit of 60. Within one account they survive
    // configuration changes.
    val searchState = rememberSaveable(state.saved.activeId) { mutableStateOf("") }
    val filterState = rememberSaveable(state.saved.activeId) { mutableStateOf(DashboardFilter.ALL) }
    val limitState = rememberSaveable(state.saved.activeId) { mutableStateOf(60) }
    var searchText by searchState
    var filter by filterState
    var visibleLimit by limitState

    // Choosing the active filter again falls back to ALL; search and visible limit are reset.
    fun choose(value: DashboardFilter) {
        // Toggle rule. For example, with PREMIERES active, choosing PREMIERES again gives ALL,
        // while choosing SERIES gives SERIES.
        filter = if (filter == value) {
            DashboardFilter.ALL
        } else {
            value
        }
        // Changing the filter clears the search and shrinks the list back to the first 60 rows, so
        // results from the old source do not carry over.
        searchText = ""
        visibleLimit = 60
    }

    val liveList = grouped[MediaKind.LIVE].orEmpty()
    val homeFeatured = state.catalog.featured
    // Home channels are derived from the visible media and the catalog's featured data, and
    // recomputed only when either changes.
    val homeChannels = remember(visibleMedia, homeFeatured) { FeaturedMedia.homeChannels(visibleMedia, state.catalog.featured) }
    val series = grouped[MediaKind.SERIES].orEmpty()
    // The movies are remembered against the whole grouped map, so any regrouping recomputes them.
    // The series shortcut shows only the first recent series.
    val latestMovies = remember(grouped) { FeaturedMedia.recent(grouped[MediaKind.MOVIE].orEmpty()) }
    val latestSeries = remember(series) { FeaturedMedia.recent(series).firstOrNull() }

    // Home channels come first, then the live channels not already among them, then every non-live
    // visible item. For example, home [A, B] and live [B, C] give A, B, C followed by the movies
    // and series. The dedup covers only the live part.
    val combined = remember(homeChannels, liveList, visibleMedia) {
        val seen = homeChannels.mapTo(HashSet()) { it.id }
        homeChannels + liveList.filter { it.id !in seen } + visibleMedia.filter { it.kind != MediaKind.LIVE }
    }
    // Picks the list the search runs over. PREMIERES and SERIES replace the combined list
    // completely instead of filtering it.
    val source = when (filter) {
        DashboardFilter.ALL -> combined
        DashboardFilter.PREMIERES -> latestMovies
        DashboardFilter.SERIES -> series
    }
    val browseResults = remember(source, searchText) {
        // The query is trimmed before matching, so surrounding spaces neither hide results nor
        // count as a search. A query of only spaces returns the whole source.
        val query = searchText.trim()
        // Matching is a case-insensitive substring test on the title or the category. For example,
        // "news" matches a title "World News" and a category "NEWS 24".
        if (query.isBlank()) source else source.filter {
            it.title.contains(query, ignoreCase = true) || it.category.contains(query, ignoreCase = true)
        }
    }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Builds the list content as a value. The shortcuts and the search field inside it get the
    // remembered MutableState objects themselves, so their writes update this dashboard directly.
    val listScope: LazyListScope.() -> Unit = {
        dashboardColumn(
            state = state,
            model = model,
            limit = limitState,
            query = searchState,
            // The shortcuts' writes go through choose, so a second tap falls back to ALL.
            filter = object : MutableState<DashboardFilter> by filterState {
                // The getter reads the real filter state. The setter sends every write through
                // choose, so a shortcut's plain assignment also toggles back to ALL and resets the
                // search and the limit.
                override var value: DashboardFilter
                    get() = filterState.value
                    set(value) = choose(value)
            },
            catalog = visibleMedia,
            premieres = latestMovies,
            visible = browseResults,
            recents = homeChannels,
            featured = latestSeries,
            focus = focusManager,
            keyboard = keyboardController,
            guideInactive = false,
        )
    }
    // A single LazyColumn holds the shortcuts row, the search field, the notice and the result
    // rows, so all of them scroll together.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = listScope,
    )
}

/**
 * Adds the dashboard's items to a lazy list. It writes query, limit and filter directly through
 * the MutableState objects it receives, so the caller decides what a write does.
 */
private fun LazyListScope.dashboardColumn(
    state: OceanState,
    model: OceanModel,
    limit: MutableState<Int>,
    query: MutableState<String>,
    filter: MutableState<DashboardFilter>,
    catalog: List<Media>,
    premieres: List<Media>,
    visible: List<Media>,
    recents: List<Media>,
    featured: Media?,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    guideInactive: Boolean
) {
    item {
        LazyRow(
            contentPadding = PaddingValues(horizontal = Inset, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The filter write goes through the caller's state. With the dashboard's wrapper, a
            // second tap toggles back to ALL. The query and limit resets that follow repeat what
            // choose already did, so they also hold for callers without the wrapper.
            item(key = "premieres") {
                DashboardShortcut(
                    label = "Estrenos",
                    symbol = Symbol.FILM,
                    media = premieres.firstOrNull(),
                    active = filter.value == DashboardFilter.PREMIERES,
                    onClick = {
                        filter.value = DashboardFilter.PREMIERES
                        query.value = ""
                        limit.value = 60
                    }
                )
            }
            // Uses the featured series as its artwork and works the same way as the premieres
            // shortcut.
            item(key = "series") {
                DashboardShortcut(
                    label = "Series",
                    symbol = Symbol.SERIES,
                    media = featured,
                    active = filter.value == DashboardFilter.SERIES,
                    onClick = {
                        filter.value = DashboardFilter.SERIES
                        query.value = ""
                        limit.value = 60
                    }
                )
            }
            // Keyed by media id after two fixed string keys, so a channel id equal to "premieres"
            // or "series" would clash.
            items(recents, key = { it.id }) { recent ->
                // A home channel resets the filter and the query before it opens.
                DashboardShortcut(
                    label = recent.displayTitle,
                    symbol = Symbol.TV,
                    artwork = recent,
                    live = true,
                    choose = ResetAndOpenAction(focus, keyboard, model, recent, recents, filter, query),
                )
            }
        }
    }

    item {
        val style = MaterialTheme.typography.bodyLarge.copy(color = HomeInk)
        // Every edit resets the limit to 60, so a new query always starts from its first page of
        // results.
        BasicTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                limit.value = 60
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Inset, vertical = 6.dp)
                .clip(CircleShape)
                .background(HomeSurface)
                .border(1.dp, HomeLine, CircleShape),
            textStyle = style,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    keyboard?.hide()
                    focus.clearFocus()
                }
            ),
            singleLine = true,
            cursorBrush = SolidColor(ActiveTab),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconShape(Symbol.SEARCH, HomeInk)
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder is drawn under the inner field in the same Box and only
                        // while the query is empty, so it never overlaps typed text.
                        if (query.value.isEmpty()) {
                            Text("Buscar…", style = style)
                        }
                        innerTextField()
                    }
                    // The clear button appears only when there is text. It empties the query and
                    // resets the limit, the same as a fresh search.
                    if (query.value.isNotEmpty()) {
                        IconButton(
                            onClick = {
                                query.value = ""
                                limit.value = 60
                            }
                        ) {
                            IconShape(Symbol.CLOSE, HomeInk)
                        }
                    }
                }
            }
        )
    }

    // The notice item is added only while state holds a notice, so it disappears as soon as the
    // notice is cleared.
    state.notice?.let { latestNotice ->
        item { NoticeItem(latestNotice, state, model) }
    }

    if (visible.isEmpty()) {
        item {
            // An empty catalog and an empty search result get different messages. "Sin contenido"
            // asks for a reload, and "Sin resultados" asks for another title or filter.
            EmptyState(
                if (catalog.isEmpty()) "Sin contenido" else "Sin resultados",
                if (catalog.isEmpty()) "Recarga el catálogo." else "Prueba otro título o filtro.",
                true
            )
        }
    } else {
        // Items are revealed in pages of 60.
        val visibleBlocks = visible.take(limit.value)
        // Keys come from Media.id, so duplicate ids in visible would make the lazy list throw.
        // Each row opens its item with the shown results as the channel list.
        items(visibleBlocks.size, key = { visibleBlocks[it].id }) { index ->
            GuideItemContent(index, visibleBlocks, state, model, !guideInactive, visibleBlocks)
        }

        // The button appears only while results remain hidden, and each tap raises the limit by
        // 60. For example, with 150 results the limit goes from 60 to 120 and then to 180, at
        // which point the button disappears.
        if (visible.size > limit.value) {
            item {
                TextButton(
                    onClick = { limit.value = limit.value + 60 },
                    modifier = Modifier.padding(horizontal = Inset)
                ) { Text("Mostrar más") }
            }
        }
    }

}

/**
 * Decoration for a search field. It shows a search icon, a placeholder while the query is empty,
 * and a clear button that empties the query and resets the visible count. Both are written
 * straight to the given state objects.
 */
@Composable
private fun SearchFieldDecoration(
    queryState: MutableState<String>,
    visibleCountState: MutableState<Int>,
    style: TextStyle,
    field: @Composable () -> Unit
) {
    var query by queryState
    var visibleCount by visibleCountState
    Row(
        modifier = Modifier
            .heightIn(min = 46.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconShape(Symbol.SEARCH, HomeInk, Modifier.size(22.dp))
        Box(modifier = Modifier.weight(1f)) {
            // Placeholder shown only while the query is empty
            if (query.isEmpty()) {
                Text("Buscar en Ocean TV", style = style.copy(color = HomeMuted))
            }
            // The inner text field is drawn after the placeholder, so it sits on top of it inside
            // the weighted Box.
            field()
        }
        if (query.isNotEmpty()) {
            ActionIcon(
                "Limpiar b\u00fasqueda",
                Symbol.CLOSE,
                {
                    query = ""
                    // Clearing the search also resets how many items are shown
                    visibleCount = 60
                },
                HomeInk,
                Color.Transparent
            )
        }
    }
}

/**
 * A notice line whose reload action goes through the model. The loading flag is passed on so the
 * notice can reflect a reload in progress.
 */
@Composable
private fun LazyItemScope.NoticeItem(
    message: String,
    state: OceanState,
    model: OceanModel
) {
    Notice(message, state.loading, ReloadAction(model), true)
}

/**
 * A round shortcut, 60dp wide, with a label below it. Selection is exposed to accessibility
 * through the selected semantics and shown by a thicker border and the active label colour. The
 * whole column is one button that calls choose.
 */
@Composable
fun DashboardShortcut(
    label: String,
    symbol: Symbol,
    artwork: Media?,
    selected: Boolean = false,
    live: Boolean = false,
    choose: () -> Unit
) = Column(
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    modifier = Modifier
        .width(60.dp)
        .clip(RoundedCornerShape(12.dp))
        .semantics { this.selected = selected }
        .clickable(role = Role.Button, onClick = choose)
) {
    // Live shortcuts get a red gradient ring. All others get the accent-to-violet ring.
    val brush = if (live) Brush.linearGradient(listOf(liveBadgeRed, liveRed))
    else Brush.linearGradient(listOf(accent, violet))
    // The 65dp box is 8dp taller than the 57dp circle, which leaves room at the bottom for the
    // LIVE badge to overlap the ring's lower edge.
    Box(Modifier.height(65.dp).fillMaxWidth()) {
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .size(57.dp)
                .clip(CircleShape)
                .background(panel)
                .border(if (selected) 3.dp else 2.dp, brush, CircleShape)
                .padding(3.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Media can be present without an image; the symbol icon covers both cases. The
            // artwork is cropped to fill the circle unless the shortcut is live.
            if (artwork != null && artwork.artwork != null) Artwork(
                artwork,
                Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                fill = !live
            ) else IconShape(symbol, accent, Modifier.size(24.dp))
        }
        // The badge is aligned to the bottom centre of the outer box, so it sits across the bottom
        // of the circle and not inside it.
        if (live) LiveBadge(Modifier.align(Alignment.BottomCenter))
    }
    Text(
        label,
        color = if (selected) activeTab else homeInk,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

// The same shortcut under the dashboard's argument names.
@Composable
fun DashboardShortcut(label: String, symbol: Symbol, media: Media?, active: Boolean, onClick: () -> Unit) =
    DashboardShortcut(label, symbol, artwork = media, selected = active, choose = onClick)

/**
 * A small red pill with white text that marks live content. The caller's modifier is applied
 * before the background, so an alignment passed in positions the whole pill.
 */
@Composable
internal fun LiveBadge(modifier: Modifier = Modifier) = Text(
    "LIVE",
    color = Color.White,
    fontSize = 9.sp,
    lineHeight = 11.sp,
    fontWeight = FontWeight.Black,
    modifier = modifier
        .background(liveBadgeRed, CircleShape)
        .padding(horizontal = 6.dp, vertical = 3.dp)
)

/**
 * Formatting an Instant needs a zone, so the pattern is given the system default zone where it is
 * used.
 */
private val programmeTime = DateTimeFormatter.ofPattern("HH:mm")

/**
 * A guide row for one media item: artwork, title, the current programme with its times and a
 * progress bar, a live badge and a chevron. The row is clickable only when the media can be
 * opened. The light flag switches to the colours used on the white home background.
 */
@Composable
internal fun GuideRow(
    media: Media,
    state: OceanState,
    model: OceanModel,
    active: Boolean,
    light: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val rowInk = if (light) homeInk else Color.White
    val rowMuted = if (light) homeMuted else muted
    // Reloads the live programme whenever the current one ends (at most once per second).
    val programme by produceState<LiveProgramme?>(null, media.id, state.saved.active, active) {
        value = null
        // Fetching happens only for active live rows. Inactive rows and non-live media keep a null
        // programme and show the fallback line.
        if (!active || media.kind != MediaKind.LIVE) return@produceState
        while (isActive) {
            val current = model.programme(media)
            value = current
            if (current == null) break
            // Waits until the current programme ends, but never less than one second. For example,
            // an end 90 s away gives a 90,000 ms delay, and an end already in the past gives 1,000
            // ms, which stops the loop from spinning. A null programme ends the loop.
            delay(((current.end.epochSecond - Instant.now().epochSecond) * 1_000).coerceAtLeast(1_000))
        }
    }
    // The focus border is applied before clickable, so TV focus is drawn around the whole row,
    // including the divider.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Inset).tvFocusBorder().clickable(enabled = media.canOpen, role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = if (compact) 5.dp else 7.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Live artwork is fitted and all other kinds are cropped, which is the same rule as
            // CoverCard.
            Artwork(media, Modifier.size(if (compact) 42.dp else 52.dp).clip(RoundedCornerShape(10.dp)), media.kind != MediaKind.LIVE)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 4.dp)) {
                Text(media.displayTitle, color = rowInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // When a programme is known it replaces the fallback line. The elvis below shows
                // "En vivo" for live media and the category for everything else.
                programme?.let { current ->
                    Text(current.title, color = rowInk, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A clock that ticks once a minute, restarted whenever the programme changes.
                    // The progress lambda reads it, so the bar advances without refetching the
                    // programme.
                    val now by produceState(Instant.now(), current) { while (isActive) { value = Instant.now(); delay(60_000) } }
                    val formatter = programmeTime.withZone(ZoneId.systemDefault())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Start and end times use the device's zone and the 24-hour HH:mm pattern.
                        Text("${formatter.format(current.start)} – ${formatter.format(current.end)}", color = rowMuted, fontSize = 11.sp)
                        LinearProgressIndicator({ current.progress(now) }, Modifier.weight(1f).height(3.dp), color = violet, trackColor = if (light) homeSurface else panel)
                    }
                } ?: Text(if (media.kind == MediaKind.LIVE) "En vivo" else media.category, color = rowMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (media.kind == MediaKind.LIVE) LiveBadge()
            // The back icon turned 180 degrees serves as a forward chevron.
            IconShape(Symbol.BACK, if (light) homeInk else muted, Modifier.size(15.dp).rotate(180f))
        }
        HorizontalDivider(color = if (light) homeLine else border)
    }
}

// Carousel of suggested live channels; only the focused row keeps its selection
// while the category list is closed.
@Composable
internal fun LazyItemScope.SuggestedChannels(
    channels: List<Media>,
    focused: Boolean,
    state: OceanState,
    sectionKey: String,
    model: OceanModel,
    categoriesOpen: MutableState<Boolean>
) {
    // Shows the suggested channels in the looping carousel. Each card is a live hero that counts
    // as selected only while the row is also focused, and opening a channel passes the whole
    // suggestion list along as its channel list.
    CatalogCarousel(
        "Te puede gustar",
        channels,
        focused && !categoriesOpen.value,
        state.pinnedChannels[sectionKey],
        { channelId -> model.pinChannel(sectionKey, channelId) }
    ) { channel, selected ->
        LiveHero(
            channel,
            Modifier,
            selected && focused,
            state.livePreviewMuted,
            model::toggleLivePreviewMuted,
            { model.open(channel, true, channels) }
        )
    }
}

/**
 * A single live hero outside a carousel. Opening it passes the given channel list, so playback can
 * move between those channels.
 */
@Composable
internal fun LazyItemScope.FeaturedLiveHero(
    media: Media,
    focused: Boolean,
    state: OceanState,
    model: OceanModel,
    channels: List<Media>
) {
    LiveHero(
        media,
        Modifier.padding(horizontal = Inset),
        focused,
        state.livePreviewMuted,
        model::toggleLivePreviewMuted,
        { model.open(media, true, channels) }
    )
}

// Row of category chips, led by an "all" chip that selects no category.
internal fun LazyListScope.categoryRowItems(
    categories: List<String>,
    selectedCategory: String?,
    otherSelection: Boolean,
    onSelect: (String?) -> Unit
) {
    // The "all" chip is selected only when no category is chosen and no other selection is active.
    // It reports null.
    item {
        Category("Todos", selectedCategory == null && !otherSelection, { onSelect(null) })
    }
    // Category names serve as item keys, so each must be unique within the list.
    items(categories, key = { it }) { category ->
        Category(category, category == selectedCategory, { onSelect(category) })
    }
}

// Title bar of a full page with a back action.
@Composable
private fun PageBar(title: String, onBack: () -> Unit) {
    // The back icon has a transparent background, so only the title and the icon show on the page.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        ActionIcon("Volver", Symbol.BACK, onBack, background = Color.Transparent)
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
    }
}

// Full-page list of categories; a null entry stands for "all".
@Composable
internal fun CategoryListPage(
    categories: List<String>,
    selectedCategory: String?,
    onSelect: (String?) -> Unit,
    categoriesOpen: MutableState<Boolean>
) {
    Column {
        // Back only closes the category page through the shared flag and leaves the selection
        // unchanged.
        PageBar("Categor\u00edas", { categoriesOpen.value = false })
        LazyColumn(contentPadding = PaddingValues(Inset, 4.dp)) {
            val entries = listOf(null) + categories
            // Null and real categories get differently prefixed keys, so a category that is
            // literally named "all" cannot clash with the null entry.
            items(entries, key = { if (it == null) "all" else "category:$it" }) { category ->
                Category(category ?: "Todos", category == selectedCategory, {
                    // Choosing any entry reports it and then closes the page, so the list never
                    // stays open after a choice.
                    onSelect(category)
                    categoriesOpen.value = false
                })
            }
        }
    }
}

// At most this many distinct items take part in the looping carousel.
private const val CAROUSEL_MAX_ITEMS = 10

/**
 * A pager of media cards that loops once there are five or more items. A selection is reported
 * when the pager settles on an item, and cleared as soon as it moves again. Only the settled card
 * is live; tapping another card scrolls to it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CatalogCarousel(
    title: String,
    items: List<Media>,
    selectedId: String?,
    onSelectedIdChange: (String?) -> Unit,
    onOpen: (Media) -> Unit,
    card: @Composable (Media, Boolean) -> Unit,
) {
    // An empty list draws nothing. This also keeps page % pageCount below from dividing by zero.
    if (items.isEmpty()) return
    // Duplicates are dropped by mediaIdSelector before counting, and at most CAROUSEL_MAX_ITEMS
    // items are kept for paging.
    val list = items.distinctBy(mediaIdSelector)
    val pageCount = min(CAROUSEL_MAX_ITEMS, list.size)
    // With five or more items the pager starts at page pageCount, which the modulo maps back to
    // the first item while leaving earlier pages available for swiping left.
    val initialPage = remember(list) { if (pageCount >= 5) pageCount else list.indices.maxOf { it } * 200 }
    // With five or more items the page count is Int.MAX_VALUE, so swiping never reaches an end.
    // For example, with 7 items page 23 shows item 23 % 7 = 2.
    val state = rememberPagerState(
        initialPage = initialPage,
        pageCount = { if (pageCount >= 5) Int.MAX_VALUE else pageCount },
    )
    // Remembers the last settled page this carousel has handled, starting at the initial page, so
    // the first settle on that page is not reported as a change.
    var settledPage by remember(list) { mutableStateOf(initialPage) }
    val scope = rememberCoroutineScope()

    // Restarts whenever the pager state, the selection or the list changes, and picks one of two
    // collectors depending on whether something is selected.
    LaunchedEffect(state, selectedId, list) {
        // With nothing selected, the settled page is reported only after it has stayed unchanged
        // for 420 ms, so fast swiping does not select each card it passes.
        if (selectedId == null) {
            snapshotFlow { state.settledPage }
                .distinctUntilChanged()
                .debounce(420)
                .filter { it != settledPage }
                .collect { page ->
                    settledPage = page
                    // The page is turned back into an item with the same modulo the cards use, so
                    // the reported id matches the card on screen.
                    onSelectedIdChange(list[page % pageCount].id)
                }
        } else {
            // With an item selected, any move to a new settled page clears the selection at once,
            // without the debounce.
            snapshotFlow { state.settledPage }
                .distinctUntilChanged()
                .filter { it != settledPage }
                .collect { page ->
                    settledPage = page
                    onSelectedIdChange(null)
                }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        if (title.isNotBlank()) {
            Text(
                title,
                color = OceanText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(start = 26.dp, bottom = 16.dp),
            )
        }
        HorizontalPager(
            state = state,
            // Clicking the carousel toggles the selection of the settled item.
            modifier = Modifier.fillMaxWidth().clickable {
                // Tapping the carousel selects the settled card when nothing is selected, and
                // clears the selection otherwise.
                onSelectedIdChange(if (selectedId == null) list[state.settledPage % pageCount].id else null)
            },
            contentPadding = PaddingValues(start = 12.dp, end = 170.dp),
            pageSpacing = 18.dp,
            verticalAlignment = Alignment.Top,
            beyondViewportPageCount = 2,
            key = { page -> "$page:${list[page % pageCount].id}" },
        ) { page ->
            val isSettled = page == state.settledPage
            Box(contentAlignment = Alignment.TopStart) {
                // Only the settled page gets true, so only the centred card shows as active.
                card(list[page % pageCount], isSettled)
                if (!isSettled) {
                    // The overlay on unsettled cards takes the tap and scrolls that page into the
                    // settled position instead of passing the click to the card.
                    Box(
                        Modifier.matchParentSize().clickable {
                            scope.launch {
                                // A zero offset fraction lines the tapped page up exactly with the
                                // settled position.
                                state.animateScrollToPage(page, pageOffsetFraction = 0f)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Shows the wordmark drawable scaled to fit and clipped to rounded corners. The default size is 94
 * by 47 dp.
 */
@Composable
fun OceanNetLogo(modifier: Modifier = Modifier.size(94.dp, 47.dp)) {
    Image(
        painter = painterResource(R.drawable.oceannet_wordmark),
        contentDescription = "OceanNet",
        modifier = modifier.clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.Fit,
    )
}

// Start panel: title, status text, loading indicator and action buttons.
@Composable
internal fun Welcome(state: OceanState, model: OceanModel) {
    // A start panel whose text depends on the saved accounts. It asks for a provider while no
    // account is active, and shows the add-account hint only when no accounts are saved.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .border(1.dp, border, RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(panel, navigation, Color(0xFF18404A))))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            if (state.saved.active == null) "Conecta tu proveedor" else "Catálogo de tu servidor",
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
        )
        if (state.saved.entries.isEmpty()) Text(
            "Añade una cuenta de Xtream Codes o un enlace M3U de tu proveedor.",
            color = muted,
        )
        // While loading, a spinner and a loading line replace the actions. Otherwise reload is
        // offered only with an active account, and options is always offered.
        if (state.loading) Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Text("Cargando catálogo…", color = muted)
        } else {
            if (state.saved.active != null) PrimaryAction("Recargar canales", Symbol.RELOAD, model::reload)
            PrimaryAction("Abrir opciones", Symbol.SETTINGS, model::options)
        }
        // Any notice in state is shown last, in the warning colour.
        state.notice?.let {
            Text(it, color = warning, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Pages of up to three posters; short pages are filled with spacers, and
// dot indicators are shown when there is more than one page.
@Composable
internal fun FeaturedPosters(items: List<Media>, model: OceanModel) {
    // Splits the items into pages of three, despite the variable name. For example, 7 items give
    // pages of 3, 3 and 1.
    val pairs = items.chunked(3)
    // The page count lambda reads the chunk list from this composition, so a different number of
    // items changes the page count.
    val pagerState = rememberPagerState(pageCount = { pairs.size })

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HorizontalPager(
            state = pagerState,
            contentPadding = PaddingValues(horizontal = Inset),
        ) { page ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pairs[page].forEach { media ->
                    val cardShape = RoundedCornerShape(12.dp)
                    // Each poster takes an equal weight at a 2:3 ratio, and it has a content
                    // description because the title is not drawn when artwork exists.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(2f / 3f)
                            .clip(cardShape)
                            .border(1.dp, border, cardShape)
                            .semantics { contentDescription = media.title }
                            .clickable(role = Role.Button) { model.open(media) },
                    ) {
                        Artwork(
                            media,
                            modifier = Modifier.fillMaxSize(),
                            true,
                        )
                        // The title is drawn over the fallback only when there is no artwork, so
                        // posters with images show no text.
                        if (media.artwork == null) {
                            Text(
                                media.displayTitle,
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(8.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Short pages are padded with weighted spacers. For example, a last page of one
                // poster gets two spacers, so that poster keeps a third of the width.
                repeat(3 - pairs[page].size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
        // The dots appear only when there is more than one page, and the dot for the current page
        // is drawn in the accent colour.
        if (pairs.size > 1) {
                Row(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (i in pairs.indices) {
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .background(
                                    color = if (pagerState.currentPage == i) accent else muted.copy(alpha = 0.5f),
                                    shape = CircleShape,
                                )
                        )
                    }
                }
        }
    }
}

/**
 * Shared by PosterCard, CoverCard and MediaRow for their clip shapes, so all three keep the same
 * corner radius.
 */
private val cardShape = RoundedCornerShape(14.dp)

/**
 * A 126dp card that opens the media on click. The favourite toggle sits outside the clickable
 * column, so tapping the star does not also open the media.
 */
@Composable
fun PosterCard(media: Media, state: OceanState, model: OceanModel) {
    val isLive = media.kind == MediaKind.LIVE
    Column(modifier = Modifier.width(126.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().clip(cardShape)
                .clickable(role = Role.Button) { model.open(media) },
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Live entries get a shorter 80dp banner with fitted artwork; all other kinds use a
            // 170dp cropped poster.
            Artwork(
                media,
                Modifier.fillMaxWidth().height(if (isLive) 80.dp else 170.dp).clip(cardShape),
                fill = !isLive,
            )
            // Titles wrap to at most two lines and are then ellipsized.
            Text(
                media.displayTitle,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 2.dp),
            )
        }
        Favorite(media, state, model)
    }
}


// Cover of one title that opens it on click; the TV rows and grids use it.
@Composable
fun CoverCard(item: Media, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then the clip, the TV focus border and the click handler,
    // so focus and ripple both follow the card's rounded shape.
    Column(
        modifier = modifier.clip(cardShape).tvFocusBorder().clickable(role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Artwork(item, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(cardShape), item.kind != MediaKind.LIVE)
        Text(item.displayTitle, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A list row with a 48dp thumbnail and the title. Only the inner row opens the media, so the
 * favourite button on the right stays a separate tap target.
 */
@Composable
internal fun MediaRow(media: Media, state: OceanState, model: OceanModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Inset)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(cardShape)
                    .clickable(role = Role.Button) { model.open(media) }
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // Artwork here is always fitted (fill is false), whatever the media kind.
                Artwork(media, Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)), false)
                Column(Modifier.weight(1f)) {
                    Text(media.displayTitle, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Live items show no category line
                    if (media.kind != MediaKind.LIVE) {
                        Text(media.category, color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            Favorite(media, state, model)
        }
        HorizontalDivider(color = border)
    }
}

/**
 * Draws the media's artwork over a gradient. Fill crops the image to the bounds; otherwise it is
 * fitted inside 6dp of padding. The kind icon is shown while the image loads, if it fails, or when
 * there is no artwork at all.
 */
@Composable
fun Artwork(item: Media, modifier: Modifier, fill: Boolean) {
    Box(
        modifier.background(Brush.linearGradient(listOf(panel, Color(0xFF173C40), background))),
        contentAlignment = Alignment.Center,
    ) {
        if (item.artwork != null) {
            SubcomposeAsyncImage(
                model = item.artwork,
                contentDescription = null,
                contentScale = if (fill) ContentScale.Crop else ContentScale.Fit,
                modifier = Modifier.fillMaxSize().let { if (fill) it else it.padding(6.dp) },
                loading = { ArtworkFallback(item) },
                error = { ArtworkFallback(item) },
            )
        } else {
            ArtworkFallback(item)
        }
    }
}

@Composable
private fun ArtworkFallback(media: Media) {
    Box(Modifier, contentAlignment = Alignment.Center) {
        // The icon comes from the media kind at reduced alpha, so every kind has a placeholder.
        IconShape(media.kind.symbol(), accent.copy(alpha = 0.59f), Modifier.size(33.dp))
    }
}

/**
 * Toggles a favourite through the model. The label, icon and tint all follow the current favourite
 * state.
 */
@Composable
internal fun Favorite(media: Media, state: OceanState, model: OceanModel) {
    val favorite = media.isFavorite(state)
    ActionIcon(
        if (favorite) "Quitar de favoritos" else "Añadir a favoritos",
        if (favorite) Symbol.STAR_FILL else Symbol.STAR,
        remember(model, media) { { model.favorite(media) } },
        tint = if (favorite) accent else muted,
        background = Color.Transparent,
    )
}

// Favorites are stored as SHA-256 hashes of the media key.
private fun Media.isFavorite(state: OceanState) =
    state.favorites.isNotEmpty() && sha256(state.mediaKey(this)) in state.favorites

/**
 * The bottom shelf bar. It has one tab per Shelf entry, an animated highlight under the current
 * tab, and swipe navigation between neighbouring shelves. The home shelf gets a white bar; the
 * others get the translucent navigation colour.
 */
@Composable
internal fun BottomNavigation(shelf: Shelf, onSelect: (Shelf) -> Unit) {
    // The gesture block is restarted only when the shelf changes, so it reads onSelect through
    // this updated state to avoid calling a stale callback.
    val currentOnSelect by rememberUpdatedState(onSelect)
    val isHome = shelf == Shelf.HOME
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (isHome) Color.White else navigation.copy(alpha = .94f)),
    ) {
        HorizontalDivider(color = if (isHome) homeLine else border)
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(63.dp)
                .padding(horizontal = 5.dp, vertical = 4.dp)
                .pointerInput(shelf) {
                    // A horizontal swipe longer than 45dp switches to the neighbouring shelf
                    var dragged = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = {
                            if (abs(dragged) > 45.dp.toPx())
                                Shelf.entries.getOrNull(shelf.ordinal + if (dragged < 0) 1 else -1)?.let(currentOnSelect)
                        },
                        onHorizontalDrag = { _, amount -> dragged += amount },
                    )
                },
        ) {
            val gap = 4.dp
            // Tab width is the space left after the gaps, split evenly. For example, with 4
            // shelves and 340dp this gives (340 - 12) / 4 = 82dp.
            val width = (maxWidth - gap * (Shelf.entries.size - 1)) / Shelf.entries.size
            // The highlight's x offset is one tab plus one gap per ordinal. Continuing the
            // example, the third shelf sits at (82 + 4) * 2 = 172dp, and the position is animated
            // when the shelf changes.
            val moving = animateDpAsState((width + gap) * shelf.ordinal, label = "Pestaña activa")
            Box(
                Modifier
                    .offset(moving.value)
                    .width(width)
                    .fillMaxHeight()
                    .background(activeTab, RoundedCornerShape(14.dp)),
            )
            // The tab row is drawn on top of the highlight box and uses the same gap, so each tab
            // lines up with the highlight.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                Shelf.entries.forEach { item ->
                    val current = item == shelf
                    // The current tab is white on the highlight. The other tabs use the dark ink
                    // on the white home bar and the muted colour elsewhere.
                    val color = when {
                        current -> Color.White
                        isHome -> homeInk
                        else -> muted
                    }
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(role = Role.Tab) { onSelect(item) }
                            .semantics { selected = current },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Box(Modifier.size(46.dp, 27.dp), contentAlignment = Alignment.Center) {
                            // Shelves with a media kind use that kind's symbol. Shelves without
                            // one show the home icon for HOME and the profile icon for any other
                            // shelf.
                            IconShape(item.kind?.symbol() ?: if (item == Shelf.HOME) Symbol.HOME else Symbol.PROFILE, color, Modifier.size(20.dp))
                        }
                        Text(item.title, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
