package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val Inset = 20.dp

private fun readFilterOpen(openState: androidx.compose.runtime.MutableState<Boolean>): Boolean = openState.value

internal fun setFilterOpen(openState: androidx.compose.runtime.MutableState<Boolean>, open: Boolean) {
    openState.value = open
}

private fun sectionPageSelectFilter(
    selectGroup: (String) -> Unit,
    kind: MediaKind?,
    selectedGroup: String?,
    scope: CoroutineScope,
    list: LazyListState,
    group: String,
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
    globalCatalog: List<Media>,
    visibleCatalog: List<Media>,
    showGroups: Boolean,
    dedicatedLivePage: Boolean,
    livePreview: Media?,
    streamsPage: Boolean,
    kind: MediaKind?,
    librarySearchVisible: Boolean,
    groups: List<String>,
    visibleItems: List<Media>,
    groupingMedia: Media?,
    favoriteCollections: Map<String, List<Media>>,
    favoriteLibraryQuery: String?,
    favoritesFilterOpenState: androidx.compose.runtime.MutableState<Boolean>,
    model: OceanModel,
    auth: AccountActions,
    compactNavigation: Boolean,
    loadMoreForMode: () -> Unit,
    selectFilter: (String) -> Unit,
    resetFavoriteCollections: () -> Unit,
) {
    item {
        if (librarySearchVisible) {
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
                    val description =
                        if (favoriteLibraryQuery == null) {
                            "Categorías"
                        } else {
                            "Categorías, ${favoriteLibraryQuery} seleccionada"
                        }
                    val openPicker = remember<() -> Unit> {
                        {
                            setFilterOpen(favoritesFilterOpenState, true)
                        }
                    }
                    ActionIcon(
                        description = description,
                        symbol = Symbol.FILTER,
                        onClick = openPicker,
                        tint = if (favoriteLibraryQuery == null) Color.White else accent,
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
                TextButton(onClick = model::refreshFavorites) {
                    Text("Actualizar")
                }
            }
        }
    }
    if (shelf == Shelf.FAVORITES) {
        item { }
    }
    // When only the shelf's kind is marked unavailable, a fixed message replaces the missing
    // notice.
    if (state.notice != null || shelf.kind in state.catalog.unavailable) {
        item {
            Notice(
                state.notice ?: "El servidor no devolvió esta sección.",
                state.loading,
                model::reloadCatalog,
            )
        }
    }
    if (shelf == Shelf.LIVE && view.isNotEmpty()) {
        // With no category selected the carousel uses the whole catalog; otherwise it uses the
        // filtered one.
        val carouselSource = if (selectedGroup == null) globalCatalog else visibleCatalog
        // The carousel appears only while the group chips are hidden. Otherwise, on a dedicated
        // live page, a single preview takes its place.
        if (!showGroups && carouselSource.isNotEmpty()) {
            // The key includes the selected group, so each category gets its own lazy item. State
            // remembered inside the carousel is not carried over when the category changes.
            val carouselKey = if (selectedGroup == null) "live-carousel" else "live-carousel:$selectedGroup"
            item(key = carouselKey) {
                sectionPageLiveCarousel(carouselSource, compactNavigation, state, selectedGroup, model, favoritesFilterOpenState)
            }
        } else if (dedicatedLivePage && livePreview != null) {
            item(key = "live-preview") {
                sectionPageLivePreview(livePreview, compactNavigation, state, model, view)
            }
        }
    }
    if (streamsPage) {
        item {
            TextButton(onClick = loadMoreForMode, modifier = Modifier.padding(horizontal = Inset)) {
                Text("Cargar más")
            }
        }
    }
    if (kind == MediaKind.MOVIE || kind == MediaKind.SERIES) {
        // A selected group shows posters from the filtered catalog. With no group, only a
        // dedicated page shows the full catalog, and other pages show none. At most seven posters
        // are passed on.
        val posterSource = if (selectedGroup != null) visibleCatalog else if (dedicatedLivePage) globalCatalog else emptyList()
        if (posterSource.isNotEmpty()) {
            item(key = "featured-posters") {
                FeaturedPosters(posterSource.take(7), model)
            }
        }
    }
    // A single group leaves nothing to choose, so the row needs at least two. When library search
    // is visible, the header's filter icon replaces the row.
    if (!librarySearchVisible && groups.size > 1) {
        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = Inset),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = remember<LazyListScope.() -> Unit>(selectedGroup, streamsPage, selectFilter, groups) {
                    {
                        sectionPageGenreRow(groups, selectedGroup, streamsPage, selectFilter)
                    }
                },
            )
        }
    }
    // This check must come before the empty-state branch. While movies or series are still loading
    // into an empty view, a spinner shows instead of an empty message.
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
    } else if (groupingMedia != null) {
        if (favoriteCollections.isNotEmpty()) {
            item {
                TextButton(onClick = resetFavoriteCollections, modifier = Modifier.padding(horizontal = Inset)) {
                    Text("Todos los resultados")
                }
            }
        }
        // At most six collections are listed. Map keys are unique, so their item keys never
        // collide.
        val collections = favoriteCollections.entries.take(6).toList()
        items(collections, key = { it.key }) {
            sectionEntryItem(it, state, model, selectFilter)
        }
    } else if (shelf == Shelf.LIVE) {
        // Live items are keyed by id alone, so ids must be unique within visibleItems. A duplicate
        // key makes the lazy list throw.
        items(visibleItems, key = { it.id }) {
            liveItemContent(visibleItems, state, model, it)
        }
    } else {
        // Combining kind and id keeps keys distinct when items of different kinds share an id.
        items(visibleItems, key = { media -> "${media.kind}:${media.id}" }) { item ->
            feedItemContent(state, model, item)
        }
    }
}
