package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Browser for the selected shelf: the navigation row, the category row and the media grid.
@Composable
fun TvBrowserScreen(
    state: OceanState,
    model: OceanModel,
    actions: AccountActions,
) {
    // The home shelf has its own screen, so nothing below ever runs for Shelf.HOME.
    if (state.shelf == Shelf.HOME) {
        TvHomeScreen(state = state, model = model)
        return
    }
    val firstNav = remember { FocusRequester() }
    val categoryFirst = remember { FocusRequester() }
    // Recomputed only when the catalog or the adult unlock changes; other inputs to visibleItems
    // do not refresh this list.
    val items = remember(state.catalog, state.adultUnlocked) { state.visibleItems }
    val shelfKind = state.shelf.kind
    // A shelf with a kind keeps media of that kind. A kindless shelf yields items only for
    // FAVORITES, matched by the SHA-256 of the media key, so an empty favorites set gives an empty
    // list.
    val sourceItems = remember(items, state.shelf, state.favorites, state.saved.active) {
        items.filter { media ->
            if (shelfKind != null) {
                media.kind == shelfKind
            } else {
                state.shelf == Shelf.FAVORITES && state.favorites.isNotEmpty() &&
                    state.favorites.contains(sha256(state.mediaKey(media)))
            }
        }
    }
    // Changing shelf or active saved entry resets the category filter to null, meaning all
    // categories.
    var selection by remember(state.shelf, state.saved.activeId) { mutableStateOf<String?>(null) }
    // distinct is case-sensitive, so "Drama" and "drama" both stay as separate chips, sorted next
    // to each other.
    val categories = remember(sourceItems) {
        sourceItems.map(Media::category).distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
    val featured = state.catalog.featured
    val visibleItems = remember(sourceItems, selection, shelfKind, featured) {
        val filtered = sourceItems.filter { selection == null || it.category == selection }
        if (shelfKind == MediaKind.LIVE) {
            // Featured live channels first, then the rest, without duplicates.
            val liveItems = filtered.filter { it.playback != null }
            // Featured channels are picked only from items with playback, but the full filtered
            // list is appended after them. distinctBy keeps the first occurrence, so each featured
            // channel appears once, at the front.
            val configured = FeaturedMedia.configured(
                liveItems, featured?.titles(MediaKind.LIVE).orEmpty(),
            )
            (configured.ifEmpty { FeaturedMedia.live(filtered) } + filtered)
                .distinctBy(Media::id)
        } else {
            filtered
        }
    }
    val carousel = remember(visibleItems, selection, shelfKind, featured) {
        // Only movie and series shelves get a carousel; every other shelf gets an empty one.
        if (shelfKind != MediaKind.MOVIE && shelfKind != MediaKind.SERIES) return@remember emptyList()
        val openable = visibleItems.filter(Media::canOpen)
        val titles = shelfKind?.let { kind -> featured?.titles(kind) }.orEmpty()
        if (selection == null) {
            FeaturedMedia.configured(openable, titles).ifEmpty { FeaturedMedia.recent(openable) }
        } else {
            FeaturedMedia.onDemandCategory(openable, titles)
        }
    }
    // Keyed on the shelf so each shelf starts with a fresh grid scrolled to the top.
    val gridState: LazyGridState = key(state.shelf) { rememberLazyGridState() }
    val scope = rememberCoroutineScope()
    val compact = LocalConfiguration.current.screenWidthDp < 825
    // Filters close again whenever the shelf changes.
    var filtersOpen by remember(state.shelf) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 42.dp, vertical = 25.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OceanNetLogo()
            Spacer(Modifier.weight(1f))
            Shelf.entries.forEach { shelf ->
                val selected = shelf == state.shelf
                var navigationModifier: Modifier = Modifier
                // Only the selected shelf's tab takes initial focus. Pressing down jumps to the
                // first category only when the category row is drawn.
                if (selected) navigationModifier = navigationModifier.focusRequester(firstNav)
                if (selected && categories.size > 1) {
                    navigationModifier = navigationModifier.focusProperties { down = categoryFirst }
                }
                TvHomeNav(shelf.title, compact, selected, tvNavigationIcon(shelf), navigationModifier) {
                    model.selectShelf(shelf)
                }
            }
            TvHomeNav("Opciones", compact, false, Symbol.SETTINGS, onClick = model::options)
        }

        // With a carousel the heading stays the shelf title; otherwise it shows the chosen
        // category.
        Text(
            if (carousel.isNotEmpty()) state.shelf.title
            else selection ?: state.shelf.title,
            Modifier.semantics { heading() },
            if (state.shelf == Shelf.LIVE && selection == null) liveRed else Color.White,
            fontSize = 31.sp,
            fontWeight = FontWeight.Bold,
        )
        if (state.shelf == Shelf.FAVORITES) {
            ProfileActions(
                state = state,
                model = model,
                actions = actions,
                modifier = Modifier.widthIn(max = 530.dp),
            )
            Text(
                "Favoritos",
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // A single category would filter nothing, so the row needs at least two.
        if (categories.size > 1) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                tvBrowserLazyRowItems(
                    categories = categories,
                    categoryFirst = categoryFirst,
                    filtersOpen = filtersOpen,
                    selection = selection,
                    shelfKind = shelfKind,
                    scope = scope,
                    gridState = gridState,
                    items = this@LazyRow,
                    onSelectionChange = { selection = it },
                    onFiltersOpenChange = { filtersOpen = it },
                )
            }

        }

        if (visibleItems.isEmpty()) {
            // A notice takes precedence over the loading text.
            Text(
                state.notice ?: if (state.loading) "Cargando catálogo…" else "Sin contenido",
                color = muted,
                fontSize = 17.sp,
            )
            // Reload is offered only with an active saved entry and no load in progress.
            if (state.saved.active != null && !state.loading) {
                TvChoice("Recargar catálogo", main = false, onClick = model::reload)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(190.dp),
                modifier = Modifier.weight(1f),
                state = gridState,
                contentPadding = PaddingValues(bottom = 11.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                tvBrowserGridItems(
                    carousel = carousel,
                    visibleItems = visibleItems,
                    shelfKind = shelfKind,
                    state = state,
                    model = model,
                    filtersOpen = filtersOpen,
                    selection = selection,
                    onFiltersOpenChange = { filtersOpen = it },
                    onSelectionChange = { selection = it },
                    items = this@LazyVerticalGrid,
                )
            }

        }
    }
    // Runs once each time this screen enters composition, for example when leaving the home shelf,
    // not on every switch between other shelves.
    LaunchedEffect(Unit) { firstNav.requestFocus() }
}
