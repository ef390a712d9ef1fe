/*
 * Builds a Compose browser for media shelves. BrowserScreen holds per-list UI state (search,
 * query, category, filters, show-all), keeps a shelf pager in step with the model in both
 * directions, and hands each page its slice of the visible catalog. SectionPage turns a shelf's
 * entries into categories, search results, a featured ranking, an optional hero and per-category
 * groups, then has sectionPageContent emit the lazy list items. A MutableState flag owned by
 * SectionPage is shared with its header icon and CategoryListPage to open and close the category
 * panel. CatalogCarousel loops cards over a tripled page range and can auto-advance or pin a
 * channel; the remaining composables are styled pieces such as the live banner, category chip,
 * shelf label, action button, notice row and empty state.
 */
package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

// Horizontal inset shared by the section page rows.
internal val Inset = 20.dp
/**
 * Rounded shape shared by the search field and PrimaryAction.
 */
private val cardShape = RoundedCornerShape(14.dp)
private val programmeTime = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Composes the top bar, an optional search field, the shelf pager and bottom navigation, or a
 * welcome list when nothing is visible. Page index and Shelf ordinal are the same number
 * throughout, so every Shelf.entries[page] lookup depends on that.
 */
@Composable
fun BrowserScreen(state: OceanState, model: OceanModel, actions: AccountActions) {
    // every sheet state resets when the shelf or the active list changes
    var searching by remember(state.shelf, state.saved.activeId) { mutableStateOf(false) }
    var query by remember(state.shelf, state.saved.activeId) { mutableStateOf("") }
    var category by remember(state.shelf, state.saved.activeId) { mutableStateOf<String?>(null) }
    var showFilters by remember(state.shelf, state.saved.activeId) { mutableStateOf(true) }
    var showAll by remember(state.shelf, state.saved.activeId) { mutableStateOf(false) }

    // visibleItems is read again only when the catalog or the adult unlock changes; changes to
    // other fields of state leave this list as it was.
    val visible = remember(state.catalog, state.adultUnlocked) { state.visibleItems }
    // Grouping by kind is redone only when the visible list changes, and each shelf page receives
    // the same map.
    val byKind = remember(visible) { visible.groupBy { it.kind } }
    // One pager page per Shelf entry, starting on the current shelf's ordinal.
    val pager = rememberPagerState(initialPage = state.shelf.ordinal) { Shelf.entries.size }
    val scope = rememberCoroutineScope()

    // swipes between shelves are reported back to the model
    LaunchedEffect(pager, model) {
        // drop(1) skips the page the pager starts on, so opening the screen does not report the
        // current shelf back. Only settled pages reach the model, never pages passed mid-swipe.
        snapshotFlow { pager.settledPage }.drop(1).collect { page ->
            model.selectShelf(Shelf.entries[page])
        }
    }
    // shelf changes made elsewhere move the pager along
    LaunchedEffect(state.shelf) {
        // Nothing happens when the pager is already on the shelf or the user is dragging.
        // Otherwise it jumps without animation. Example: the model moves to MOVIES while HOME is
        // settled, the pager jumps to MOVIES.ordinal, and the collector above then reports MOVIES
        // to selectShelf.
        if (pager.settledPage != state.shelf.ordinal && !pager.isScrollInProgress) {
            pager.scrollToPage(state.shelf.ordinal)
        }
    }
    // drop a category that no longer has anything on this shelf
    LaunchedEffect(visible, state.shelf) {
        // On HOME and FAVORITES the shelf kind is null, so any visible item in the category keeps
        // it selected. On other shelves the item's kind must also match.
        if (category != null) {
            val stillThere = visible.any {
                it.category == category && (state.shelf.kind == null || it.kind == state.shelf.kind)
            }
            if (!stillThere) category = null
        }
    }

    // currentPage changes while a swipe crosses the halfway point, so the white home backdrop and
    // dark ink switch during the swipe rather than after it settles.
    val lightHome = pager.currentPage == Shelf.HOME.ordinal && visible.isNotEmpty()
    val backdrop = if (lightHome) Modifier.background(Color.White) else Modifier.oceanBackground()

    Column(
        Modifier
            .fillMaxSize()
            .then(backdrop)
            .swipeToGoBack(searching || category != null || showAll, 32.dp) {
                if (searching) {
                    searching = false
                    query = ""
                } else {
                    category = null
                    showAll = false
                }
            }
    ) {
        Box(
            Modifier.fillMaxWidth().padding(horizontal = Inset).height(58.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The logo is drawn centred under the icon row, so it stays centred whatever the
            // widths of the left and right controls.
            OceanNetLogo()
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ActionIcon(
                    "Opciones",
                    Symbol.MENU,
                    model::options,
                    if (lightHome) HomeInk else Color.White,
                    Color.Transparent,
                )
                Spacer(Modifier.weight(1f))
                // Search and the branding appear only once there is content. Search is offered on
                // LIVE, MOVIES and SERIES, the shelves other than HOME and FAVORITES.
                if (visible.isNotEmpty()) {
                    if (state.shelf != Shelf.HOME && state.shelf != Shelf.FAVORITES) {
                        ActionIcon(
                            if (searching) "Cerrar b\u00fasqueda" else "Buscar",
                            if (searching) Symbol.CLOSE else Symbol.SEARCH,
                            {
                                // Closing search also empties the query, so the shelf goes back to
                                // its unfiltered list.
                                searching = !searching
                                if (!searching) query = ""
                            },
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            "Ocean",
                            color = if (lightHome) HomeInk else Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The TV icon fills the 23dp box and the "TV" text sits 2dp above centre
                        // on top of it, both in the same tint.
                        Box(Modifier.size(23.dp), contentAlignment = Alignment.Center) {
                            val tint = if (lightHome) ActiveTab else Accent
                            IconShape(Symbol.TV, tint, Modifier.fillMaxSize())
                            Text(
                                "TV",
                                Modifier.offset(y = (-2).dp),
                                color = tint,
                                fontSize = 7.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
            }
        }

        // With nothing visible, the welcome content replaces the search field, pager and bottom
        // navigation entirely.
        if (visible.isEmpty()) {
            LazyColumn(contentPadding = PaddingValues(Inset)) {
                item { Welcome(state, model) }
            }
        } else {
            if (searching) {
                // The requester lives inside the searching branch, so each time search opens a new
                // one is created and focus moves into the field.
                val focus = remember { FocusRequester() }
                LaunchedEffect(focus) { focus.requestFocus() }
                // The label lowercases the shelf title with Locale.ROOT, so the result does not
                // depend on the device language.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.padding(horizontal = Inset).fillMaxWidth().focusRequester(focus),
                    label = { Text("Buscar " + state.shelf.title.lowercase(Locale.ROOT)) },
                    leadingIcon = { IconShape(Symbol.SEARCH, Color.White, Modifier.size(20.dp)) },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            ActionIcon("Limpiar b\u00fasqueda", Symbol.CLOSE, { query = "" })
                        }
                    },
                    singleLine = true,
                    shape = cardShape,
                )
            }
            // A swipe cannot reach another shelf off the Browser page or while search, a category
            // or show-all is active; BottomNavigation can still scroll the pager. Keying pages by
            // Shelf ties each page's saved state to its shelf.
            HorizontalPager(
                state = pager,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                userScrollEnabled = state.page == Page.Browser && !searching && category == null && !showAll,
                key = { Shelf.entries[it] },
            ) { page ->
                ShelfPage(
                    shelf = Shelf.entries[page],
                    state = state,
                    model = model,
                    actions = actions,
                    visible = visible,
                    byKind = byKind,
                    query = query,
                    searching = searching,
                    category = category,
                    onCategory = { category = it },
                    showFilters = showFilters,
                    onShowFilters = { showFilters = it },
                    showAll = showAll,
                    onShowAll = { showAll = it },
                )
            }
            // Tapping a shelf animates the pager. Once it settles, the settledPage collector above
            // reports the new shelf to the model.
            BottomNavigation(Shelf.entries[pager.currentPage]) { shelf ->
                scope.launch { pager.animateScrollToPage(shelf.ordinal) }
            }
        }
    }
}

// The section page lists a shelf's media with search, category picks and a preview, and opens the category panel.
@Composable
internal fun SectionPage(
    shelf: Shelf,
    entries: List<Media>,
    state: OceanState,
    model: OceanModel,
    searching: Boolean,
    query: String,
    category: String?,
    all: Boolean,
    useDefaultLiveCategory: Boolean,
    actions: AccountActions,
    chooseCategory: (String?) -> Unit,
    showAll: () -> Unit,
    leaveAll: () -> Unit
) {
    // Whether the category panel is open. It is remembered for the life of this page and shared
    // with the header icon and the panel itself.
    val panelState = remember { mutableStateOf(false) }
    val isLive = shelf == Shelf.LIVE
    // Names are deduplicated case-sensitively and then sorted ignoring case. Example: ["news",
    // "Cine", "news", "Deportes"] becomes Cine, Deportes, news.
    val categories = remember(entries) { entries.map { it.category }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER) }
    val featured = state.catalog.featured
    // A configured live category applies only on the LIVE shelf and only when
    // useDefaultLiveCategory is set. Matching ignores case and surrounding spaces, so " noticias"
    // picks "Noticias".
    val defaultCategory = featured?.liveCategory?.takeIf { isLive && useDefaultLiveCategory }
    val defaultCategoryName = defaultCategory?.let { value -> categories.firstOrNull { it.trim().equals(value.trim(), true) } }
    // The configured live category replaces the chosen one only when it is set.
    val selectedCategory = if (defaultCategory != null) defaultCategoryName else category
    // When the configured live category has no match, selectedCategory is null even if the user
    // chose one. Results: no category and a blank query return entries unchanged; otherwise the
    // category must match exactly and the title must contain the trimmed query, ignoring case.
    // Example: query " gol " matches "Goles de la semana", and an empty query matches every title.
    val searchResults = remember(entries, selectedCategory, query) {
        val wantedQuery = query.trim()
        if (selectedCategory == null && wantedQuery.isEmpty()) entries else entries.filter {
            (selectedCategory == null || it.category == selectedCategory) &&
                it.title.contains(wantedQuery, ignoreCase = true)
        }
    }
    // The plain browsing layout is used only when nothing narrows the list. It checks the user's
    // category, not selectedCategory, so a configured live category does not turn it off.
    val featuredDefault = !searching && category == null && query.isBlank() && !all
    val featuredKind = shelf.kind
    // Configured featured titles for the shelf's kind are ranked over openable entries only. HOME
    // and FAVORITES have no kind and pass an empty configured list.
    val ranked = remember(entries, shelf, featured) {
        val configured = shelf.kind?.let { kind -> state.catalog.featured?.titles(kind) }.orEmpty()
        FeaturedMedia.configured(entries.filter { it.canOpen }, configured)
    }
    val shelfFeatured = remember(entries, shelf, ranked) {
        // Used only when the configured ranking is empty. Live uses its own pick, movies and
        // series use recent openable entries, and HOME and FAVORITES get nothing.
        ranked.ifEmpty {
            when (shelf) {
                Shelf.LIVE -> FeaturedMedia.live(entries)
                Shelf.MOVIES, Shelf.SERIES -> FeaturedMedia.recent(entries.filter { it.canOpen })
                Shelf.HOME, Shelf.FAVORITES -> emptyList()
            }
        }
    }
    // A hero exists only on movie and series shelves in the featured layout. It is the first
    // featured entry, or the first entry when none is featured. A non-null hero selects the
    // grouped rows in sectionPageContent; null selects the flat list.
    val hero = if (
        featuredDefault &&
        (featuredKind == MediaKind.MOVIE || featuredKind == MediaKind.SERIES)
    ) {
        shelfFeatured.firstOrNull() ?: entries.firstOrNull()
    } else {
        null
    }
    // Every entry except the hero, grouped by category in order of first appearance. The map is
    // empty when there is no hero. Example: with hero id 3 and entries 1(Drama), 2(Comedia),
    // 3(Drama), the groups are Drama:[1], Comedia:[2].
    val remainingByCategory = remember(entries, hero) {
        hero?.let { selectedHero -> entries.filter { it.id != selectedHero.id }.groupBy { it.category } }.orEmpty()
    }
    // Null when previewId matches no entry on this shelf.
    val livePreview = remember(entries, state.previewId) {
        entries.firstOrNull { it.id == state.previewId }
    }
    // True only for the current shelf on the Browser page with no notice and live content
    // available. A load blocks it unless the load is for the remaining catalog. The value is
    // passed to the live carousel and the live preview.
    val browserVisible = shelf == state.shelf && state.page == Page.Browser && (!state.loading || state.loadingRemainingCatalog) &&
        state.notice == null && MediaKind.LIVE !in state.catalog.unavailable
    // A category ranking is built only when the shelf has a kind, the user picked a category and
    // search is closed. Live ranks all filtered results; movies and series rank only openable
    // ones.
    val rankedCategory = remember(searchResults, featuredKind, category, searching, featured) {
        if (featuredKind != null && category != null && !searching) {
            val configured = featured?.titles(featuredKind).orEmpty()
            when (featuredKind) {
                MediaKind.LIVE -> FeaturedMedia.liveCategory(searchResults, configured)
                MediaKind.MOVIE, MediaKind.SERIES -> FeaturedMedia.onDemandCategory(
                    searchResults.filter { it.canOpen },
                    configured
                )
            }
        } else {
            emptyList()
        }
    }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Shared by the category row, the group rows and the panel, so every category pick goes
    // through the same scroll-to-top rule.
    val openDefaultCategory: (String?) -> Unit = { selected ->
        sectionPageSelectFilter(chooseCategory, featuredKind, selectedCategory, scope, listState, selected)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 5.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(if (isLive) 0.dp else 16.dp)
    ) {
        sectionPageContent(
            shelf, state, entries, category, shelfFeatured, rankedCategory, searching, featuredDefault,
            livePreview, all, featuredKind, isLive, categories, searchResults, hero, remainingByCategory,
            selectedCategory, panelState, model, actions, browserVisible, leaveAll, openDefaultCategory, showAll
        )
    }

    // The panel is shown while the flag is set; dismissing it clears the flag.
    if (readFilterOpen(panelState)) {
        OceanPanel({ setFilterOpen(panelState, false) }) {
            CategoryListPage(categories, selectedCategory, openDefaultCategory, panelState)
        }
    }
}

private fun readFilterOpen(openState: MutableState<Boolean>): Boolean = openState.value

/**
 * Lets other composables, such as the panel's contents, close it through the same state.
 */
internal fun setFilterOpen(openState: MutableState<Boolean>, open: Boolean) {
    openState.value = open
}

/**
 * Always forwards the pick; null clears the category. Picking the category already selected leaves
 * the scroll position as it is.
 */
private fun sectionPageSelectFilter(
    selectGroup: (String?) -> Unit,
    kind: MediaKind?,
    selectedGroup: String?,
    scope: CoroutineScope,
    list: LazyListState,
    group: String?,
) {
    selectGroup(group)
    // Switching to another category of a catalog shelf scrolls the list back to the top.
    if (kind != null && group != selectedGroup) {
        scope.launch {
            list.scrollToItem(0)
        }
    }
}

/*
 * Builds the lazy content of a section page: the shelf header, the favorites
 * actions, notices, the live carousel or preview, the featured posters, the
 * category row and the list of titles.
 */
private fun LazyListScope.sectionPageContent(
    shelf: Shelf,
    state: OceanState,
    view: List<Media>,
    selectedGroup: String?,
    shelfFeaturedMedia: List<Media>,
    categoryFeaturedMedia: List<Media>,
    isSearching: Boolean,
    featuredLayout: Boolean,
    livePreview: Media?,
    showingAll: Boolean,
    kind: MediaKind?,
    liveShelf: Boolean,
    groups: List<String>,
    visibleItems: List<Media>,
    heroMedia: Media?,
    remainingByGroup: Map<String, List<Media>>,
    activeGroup: String?,
    groupPanelOpen: MutableState<Boolean>,
    model: OceanModel,
    auth: AccountActions,
    pageVisible: Boolean,
    exitShowAll: () -> Unit,
    selectFilter: (String?) -> Unit,
    showAllResults: () -> Unit,
) {
    // The live shelf gets a compact 22sp header with a category icon. The other shelves get a 34sp
    // title with no icon.
    item {
        if (liveShelf) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = Inset, end = 12.dp).heightIn(min = 46.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShelfLabel(
                    shelf = shelf,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).semantics { heading() },
                    trailingGap = 8.dp,
                )
                if (groups.isNotEmpty()) {
                    // The spoken label names the selected category, so screen readers announce the
                    // active filter.
                    val description =
                        if (activeGroup == null) {
                            "Categorías"
                        } else {
                            "Categorías, ${activeGroup} seleccionada"
                        }
                    // Remembered without keys, so the first groupPanelOpen seen is kept.
                    // SectionPage remembers its panelState, so that object stays the same for the
                    // page's lifetime.
                    val openPicker = remember<() -> Unit> {
                        {
                            setFilterOpen(groupPanelOpen, true)
                        }
                    }
                    ActionIcon(
                        label = description,
                        symbol = Symbol.FILTER,
                        onClick = openPicker,
                        tint = if (activeGroup == null) Color.White else accent,
                        background = Color.Transparent,
                    )
                }
            }
        } else {
            ShelfLabel(
                shelf = shelf,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = Inset).semantics { heading() },
                trailingGap = 8.dp,
            )
        }
    }
    // The favorites page puts profile actions and a "Favoritos" header with a reload button above
    // its list.
    if (shelf == Shelf.FAVORITES) {
        item {
            ProfileActions(state, model, auth, Modifier.padding(horizontal = Inset))
        }
    }
    if (shelf == Shelf.FAVORITES) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Inset),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Favoritos",
                    modifier = Modifier.weight(1f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                TextButton(onClick = model::reload) {
                    Text("Actualizar")
                }
            }
        }
    }
    if (shelf == Shelf.FAVORITES) {
        item { }
    }
    // When only the shelf's kind is unavailable, a generic message is shown. Retry is disabled
    // while loading.
    if (state.notice != null || shelf.kind in state.catalog.unavailable) {
        item {
            Notice(
                state.notice ?: "El servidor no devolvió esta sección.",
                state.loading,
                ReloadAction(model),
            )
        }
    }
    if (shelf == Shelf.LIVE && view.isNotEmpty()) {
        // With no category selected the carousel uses the shelf's featured channels; otherwise it
        // uses the category's.
        val carouselSource = if (selectedGroup == null) shelfFeaturedMedia else categoryFeaturedMedia
        // The carousel appears only while no search is open. Otherwise, in the featured layout, a
        // single preview takes its place.
        if (!isSearching && carouselSource.isNotEmpty()) {
            // Keying by category gives each category a new carousel item with its own pager state
            // instead of reusing the previous one.
            val carouselKey = if (selectedGroup == null) "live-carousel" else "live-carousel:$selectedGroup"
            item(key = carouselKey) {
                SuggestedChannels(carouselSource, pageVisible, state, selectedGroup.orEmpty(), model, groupPanelOpen)
            }
        } else if (featuredLayout && livePreview != null) {
            item(key = "live-preview") {
                FeaturedLiveHero(livePreview, pageVisible, state, model, view)
            }
        }
    }
    // While all results are shown, this button calls exitShowAll to leave that mode.
    if (showingAll) {
        item {
            TextButton(onClick = exitShowAll, modifier = Modifier.padding(horizontal = Inset)) {
                Text("Cargar más")
            }
        }
    }
    if (kind == MediaKind.MOVIE || kind == MediaKind.SERIES) {
        // A selected group shows posters from the category's featured media. With no group, only
        // the featured layout shows the shelf's, and other pages show none. At most seven posters
        // are passed on.
        val posterSource = if (selectedGroup != null) categoryFeaturedMedia else if (featuredLayout) shelfFeaturedMedia else emptyList()
        if (posterSource.isNotEmpty()) {
            item(key = "featured-posters") {
                FeaturedPosters(posterSource.take(7), model)
            }
        }
    }
    // A single group leaves nothing to choose, so the row needs at least two. On the live shelf,
    // the header's filter icon replaces the row.
    if (!liveShelf && groups.size > 1) {
        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = Inset),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = remember<LazyListScope.() -> Unit>(selectedGroup, showingAll, selectFilter, groups) {
                    {
                        categoryRowItems(groups, selectedGroup, showingAll, selectFilter)
                    }
                },
            )
        }
    }
    // An empty movie or series shelf shows a spinner while the remaining catalog is still loading.
    // Otherwise an empty result picks its text. Example: an empty FAVORITES shelf says "Sin
    // contenido" with the star hint, while a search with no match says "Sin resultados".
    if (view.isEmpty() && state.loadingRemainingCatalog && kind in listOf(MediaKind.MOVIE, MediaKind.SERIES)) {
        item {
            CircularProgressIndicator()
        }
    } else if (visibleItems.isEmpty()) {
        item {
            EmptyState(
                title = if (view.isEmpty()) "Sin contenido" else "Sin resultados",
                message =
                if (shelf == Shelf.FAVORITES && view.isEmpty()) {
                    "Toca la estrella de un título para guardarlo aquí."
                } else if (view.isEmpty()) {
                    "No hay títulos disponibles en esta sección."
                } else {
                    "Prueba otro nombre o elige una categoría distinta."
                },
            )
        }
    } else if (heroMedia != null) {
        if (remainingByGroup.isNotEmpty()) {
            item {
                TextButton(onClick = showAllResults, modifier = Modifier.padding(horizontal = Inset)) {
                    Text("Todos los resultados")
                }
            }
        }
        // Only the first six category groups become rows. Each is keyed by its category name,
        // which is unique because it is a map key.
        val collections = remainingByGroup.entries.take(6).toList()
        items(collections.size, key = { collections[it].key }) {
            // SectionPageRowGroupItem returns a function of the item scope and the index, which is
            // called at once for this row.
            SectionPageRowGroupItem(collections, state, model, selectFilter)(this, it)
        }
    } else if (shelf == Shelf.LIVE) {
        // Live rows are keyed by id alone. Other rows add the kind, so a movie and a series that
        // share an id still get distinct keys.
        items(visibleItems.size, key = { visibleItems[it].id }) {
            SectionPageGuideRowItem(visibleItems, state, model, visibleItems)(this, it)
        }
    } else {
        items(visibleItems.size, key = { "${visibleItems[it].kind}:${visibleItems[it].id}" }) {
            SectionPageMediaRowItem(visibleItems, state, model)(this, it)
        }
    }
}

// A horizontal pager of media cards with a pin control and a page indicator.
@Composable
internal fun CatalogCarousel(
  title: String,
  items: List<Media>,
  autoAdvance: Boolean = false,
  pinnedChannel: String? = null,
  onPin: ((String?) -> Unit)? = null,
  card: @Composable (Media, Boolean) -> Unit
) {
  val realCount = items.size
  // Looping needs at least two items; one card or none is shown as a plain pager.
  val loop = realCount > 1
  val ids = remember(items) { items.map { it.id } }
  // -1 when nothing is pinned or the pin matches no item; it is clamped to 0 wherever it becomes a
  // page.
  val pinnedIndex = ids.indexOf(pinnedChannel)
  // With looping, the items repeat three times and the middle copy starts here.
  val center = if (loop) realCount else 0
  // Example: 4 items give 12 pages with the middle copy at pages 4 to 7, and a pin on item 2
  // starts at page 6.
  val pageCount = if (loop) realCount * 3 else realCount
  val pagerState = rememberPagerState(
    initialPage = center + pinnedIndex.coerceAtLeast(0),
    pageCount = { pageCount }
  )
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val scope = rememberCoroutineScope()
  // Kept current for the long-running effect below, so it sees the latest pin and callback without
  // restarting.
  val currentPinnedChannel by rememberUpdatedState(pinnedChannel)
  val currentOnPin by rememberUpdatedState(onPin)
  // Restarts only when the item ids change, jumping into the middle copy at the pinned item or the
  // first item.
  LaunchedEffect(ids) {
    pagerState.scrollToPage(center + pinnedIndex.coerceAtLeast(0))
    // A pin that no longer matches any item is cleared.
    if (pinnedIndex < 0 && currentPinnedChannel != null) currentOnPin?.invoke(null)
    // The pin-follow collector exists only if onPin was given when the effect started.
    if (onPin != null) {
      snapshotFlow { pagerState.settledPage }
        .drop(1)
        .collect { page ->
          val channel = items.getOrNull(page % realCount)?.id ?: return@collect
          // While a channel is pinned, settling on another card moves the pin there.
          if (currentPinnedChannel != null && channel != currentPinnedChannel) currentOnPin?.invoke(channel)
        }
    }
  }
  // Moves back into the middle copy once the pager settles outside it.
  LaunchedEffect(ids, pagerState.settledPage) {
    // The jump stays on the same card. Example: with 4 items and centre 4, settling on page 8
    // jumps to 4 and settling on page 3 jumps to 7.
    if (realCount > 1 && (center > pagerState.settledPage || pagerState.settledPage >= center + realCount))
      pagerState.scrollToPage(center + pagerState.settledPage % realCount)
  }
  LaunchedEffect(ids, pagerState.settledPage, autoAdvance, pinnedChannel, lifecycle) {
    // Auto-advance stops while a channel is pinned, when auto-advance is off, or with fewer than
    // two cards.
    if (!autoAdvance || pinnedChannel != null || realCount < 2) return@LaunchedEffect
    // Runs only while the lifecycle is resumed and is cancelled when it drops below that.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      while (true) {
        // Seven seconds between automatic moves.
        delay(7_000)
        // Each new settled page restarts this effect and its countdown.
        pagerState.animateScrollToPage(pagerState.settledPage + 1)
      }
    }
  }
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Column(
      Modifier
        .widthIn(max = 650.dp)
        .fillMaxWidth()
        .padding(bottom = 8.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        Modifier.padding(start = Inset, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          title,
          Modifier.weight(1f).semantics { heading() },
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold
        )
        // The pin control needs onPin and at least two cards. It pins the card currently settled,
        // or clears the pin when one is set.
        if (onPin != null && realCount > 1) ActionIcon(
          if (pinnedChannel == null) "Fijar canal" else "Reanudar rotación",
          Symbol.PIN,
          { onPin(if (pinnedChannel == null) items.getOrNull(pagerState.settledPage % realCount)?.id else null) },
          if (pinnedChannel == null) Color.White else accent,
          Color.Transparent
        )
      }
      HorizontalPager(
        pagerState,
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = if (loop) 24.dp else Inset),
        pageSpacing = 10.dp,
        flingBehavior = PagerDefaults.flingBehavior(
          pagerState,
          snapPositionalThreshold = .35f
        ),
        key = { page -> "${items[page % realCount].id}#${page / realCount}" }
      ) { page ->
        val active = pagerState.currentPage == page
        // Tapping a side card scrolls it to the centre.
        Box(Modifier.clickable { scope.launch { pagerState.animateScrollToPage(page) } }) {
          card(items[page % realCount], active)
        }
      }
      // More than ten items show a "n de N" counter. Two to ten show dots, with the active dot
      // widened to 14dp.
      if (realCount > 10) Text(
        "${pagerState.currentPage % realCount + 1} de $realCount",
        Modifier.align(Alignment.CenterHorizontally),
        color = muted,
        style = MaterialTheme.typography.labelSmall
      ) else if (realCount > 1) Row(
        Modifier.align(Alignment.CenterHorizontally),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
      ) {
        repeat(realCount) { page ->
          val active = page == pagerState.currentPage % realCount
          Box(
            Modifier.size(if (active) 14.dp else 5.dp, 5.dp).background(
              if (active) accent else muted.copy(alpha = 0.35f),
              CircleShape
            )
          )
        }
      }
    }
  }
}

// Live banner: plays the stream when playing, otherwise shows its artwork, with mute and fullscreen controls.
@Composable
internal fun LiveHero(
    item: Media,
    modifier: Modifier,
    playing: Boolean,
    muted: Boolean,
    toggleMute: () -> Unit,
    expand: () -> Unit,
) {
    val shape = RoundedCornerShape(13.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(shape)
            .border(1.dp, border, shape)
            .background(panel)
            .semantics { contentDescription = item.displayTitle },
    ) {
        // Video plays only when playing is set and the item has a playback source; otherwise the
        // artwork fills the banner.
        if (playing && item.playback != null) {
            VideoSurface(
                item.playback,
                item.alternate,
                muted,
                false,
                Modifier.matchParentSize(),
                true,
            )
        } else {
            Artwork(item, Modifier.matchParentSize(), false)
        }
        // The live badge sits at the top left, and the mute and fullscreen controls sit at the
        // bottom right over a dark translucent tone.
        LiveBadge(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp),
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionIcon(
                contentDescription = if (muted) "Activar sonido" else "Silenciar",
                symbol = if (muted) Symbol.MUTE else Symbol.SOUND,
                tone = Color.Black.copy(alpha = 0.62f),
                onClick = toggleMute,
            )
            ActionIcon(
                contentDescription = "Pantalla completa",
                symbol = Symbol.EXPAND,
                tone = Color.Black.copy(alpha = 0.62f),
                onClick = expand,
            )
        }
    }
}

/**
 * A rounded category chip. Selection changes its fill, border and text colour and is exposed to
 * accessibility as selected. The focus border is applied before clickable.
 */
@Composable
internal fun Category(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .tvFocusBorder()
            .clickable(role = Role.Button, onClick = onClick)
            .background(
                if (selected) violet.copy(alpha = 0.26f) else panel.copy(alpha = 0.82f),
            )
            .border(
                1.dp,
                if (selected) violet.copy(alpha = 0.65f) else border,
                CircleShape,
            )
            .semantics { this.selected = selected }
            .padding(horizontal = 13.dp, vertical = 9.dp),
    ) {
        Text(
            label,
            color = if (selected) Color.White else muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}


/**
 * The gap between the dot and the title is one dp less than the dot. Example: an 8dp dot leaves a
 * 7dp gap. On the live shelf the title is red whatever colour is passed.
 */
@Composable
internal fun ShelfLabel(
    shelf: Shelf,
    size: TextUnit,
    weight: FontWeight,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    dot: Dp
) = Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(dot - 1.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // Live shelves get a red dot in front of the title
    if (shelf == Shelf.LIVE) {
        Box(modifier = Modifier.size(dot).background(liveRed, CircleShape))
    }
    Text(
        text = shelf.title,
        color = if (shelf == Shelf.LIVE) liveRed else color,
        fontSize = size,
        fontWeight = weight,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

// The same label under the header's argument names.
@Composable
internal fun ShelfLabel(shelf: Shelf, fontSize: TextUnit, fontWeight: FontWeight, modifier: Modifier = Modifier, trailingGap: Dp) =
    ShelfLabel(shelf, fontSize, fontWeight, modifier, dot = trailingGap)

/**
 * A full-width button. When disabled it shows a panel-to-navigation gradient with muted content
 * and ignores taps.
 */
@Composable
fun PrimaryAction(
    text: String,
    symbol: Symbol,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // The same colour is used for the icon and the text.
    val contentColor = if (enabled) background else muted
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(cardShape)
            .background(if (enabled) accentFill else Brush.linearGradient(listOf(panel, navigation)))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconShape(symbol = symbol, color = contentColor, modifier = Modifier.size(18.dp))
        Text(
            modifier = Modifier.padding(start = 9.dp),
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A warning line with a retry button. The light variant uses the home page colours, and retry is
 * disabled while loading.
 */
@Composable
internal fun Notice(message: String, loading: Boolean, retry: () -> Unit, light: Boolean = false) =
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Inset),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = message,
            color = if (light) homeInk else warning,
            fontSize = 13.sp
        )
        TextButton(onClick = retry, enabled = !loading) {
            Text("Reintentar", color = if (light) activeTab else accent)
        }
    }

/**
 * A centred title and message. The light variant switches to the home page's dark text colours.
 */
@Composable
fun EmptyState(title: String, message: String, light: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = if (light) homeInk else Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(message, color = if (light) homeMuted else muted, textAlign = TextAlign.Center)
    }
}
