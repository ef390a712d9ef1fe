package com.symerex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reads the query that is handed to the section page as its pending query.
private fun pendingQuery(state: MutableState<String>) = state.value
@Composable
private fun PagerScope.browserPage(
    pageIndex: Int,
    state: OceanState,
    model: OceanModel,
    allMedia: List<Media>,
    sections: Map<MediaKind, List<Media>>,
    actions: AccountActions,
    outgoingQuery: MutableState<String>,
    searchActive: MutableState<Boolean>,
    filterOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showingDetails: MutableState<Boolean>,
) {
    // Page index and shelf ordinal are the same number, so the pager's pages must follow the
    // declaration order of Shelf; an index past its entries throws.
    val shelf = Shelf.entries[pageIndex]
    val isCurrent = state.shelf == shelf
    if (shelf == Shelf.HOME) {
        OceanDashboard(state, model, allMedia, sections, isCurrent)
        return
    }
    Box(Modifier.fillMaxSize().oceanBackground(), contentAlignment = Alignment.TopStart) {
        // Shelves without a media kind show the favourites out of all media.
        val sectionItems = shelf.kind?.let { sections[it].orEmpty() }
            ?: remember(allMedia, state.favorites, state.saved.active) {
                // Skips the filter when there are no favourites; the keys include the active saved
                // set so the list is rebuilt when that changes.
                if (state.favorites.isEmpty()) emptyList() else allMedia.filter { it.isFavorite(state) }
            }
        // Only the current page gets the live search and pending query; other pages get "" and
        // null, so off-screen pages don't react to typing.
        SectionPage(
            shelf = shelf,
            items = sectionItems,
            searchQuery = if (isCurrent) searchQuery.value else "",
            state = state,
            model = model,
            isScrimmed = isCurrent && showingDetails.value,
            pendingQuery = if (isCurrent) pendingQuery(outgoingQuery) else null,
            accounts = actions,
            filterVisible = isCurrent && filterOpen.value,
            searchVisible = searchActive.value,
            onPendingChanged = remember(outgoingQuery, shelf, searchActive, filterOpen) {
                { text: String -> onQueryChanged(shelf, outgoingQuery, searchActive, filterOpen, text) }
            },
            onOpenFilter = remember(filterOpen) { { filterOpen.value = true } },
            onCloseSearch = remember(filterOpen, searchQuery) { { setFilterOpen(filterOpen, false); searchQuery.value = "" } },
        )
    }
}

private fun onQueryChanged(
    shelf: Shelf,
    outgoingQuery: MutableState<String>,
    searchActive: MutableState<Boolean>,
    filterOpen: MutableState<Boolean>,
    value: String,
) {
    // On the LIVE shelf a query also closes search; every shelf closes the filter.
    setPendingQuery(outgoingQuery, value); if (shelf == Shelf.LIVE) searchActive.value = false
    filterOpen.value = false
}

/** Moves the swipe surface to a shelf. */
private fun onShelfSelected(scope: CoroutineScope, pagerState: PagerState, destination: Shelf) {
    // The scroll must be launched because it animates; destination.ordinal is the page index.
    scope.launch { pagerState.animateScrollToPage(destination.ordinal) }
}

// Readers and writers for the screen's remembered state.
private fun showingDetails(state: MutableState<Boolean>) = state.value
private fun setShowingDetails(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun searchQuery(state: MutableState<String>) = state.value
private fun isSearchActive(state: MutableState<Boolean>) = state.value
private fun setSearchActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFilterOpen(state: MutableState<Boolean>) = state.value
private fun setFilterOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
