package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

// Dashboard of the browse screen with a filterable, searchable media list.
@Composable
private fun OceanDashboard(
    state: OceanState,
    model: OceanModel,
    live: List<Media>,
    grouped: Map<MediaKind, List<Media>>,
    contentFocus: Boolean,
) {
    // Keyed on state.saved.activeId, so switching to another active id restores the defaults:
    // empty search, ALL filter and a limit of 60. Values survive configuration changes.
    var searchText by rememberSaveable(state.saved.activeId) { mutableStateOf("") }
    var filter by rememberSaveable(state.saved.activeId) { mutableStateOf(DashboardFilter.ALL) }
    var visibleLimit by rememberSaveable(state.saved.activeId) { mutableStateOf(60) }

    // Choosing the active filter again falls back to ALL; search and visible limit are reset.
    fun choose(value: DashboardFilter) {
        filter = if (filter == value) {
            DashboardFilter.ALL
        } else {
            value
        }
        searchText = ""
        visibleLimit = 60
    }

    val liveList = grouped[MediaKind.LIVE].orEmpty()
    val homeFeatured = state.catalog.featured
    val homeChannels = remember(live, homeFeatured) { FeaturedMedia.homeChannels(live, state.catalog.featured) }
    val series = grouped[MediaKind.SERIES].orEmpty()
    val latestMovies = remember(grouped) { FeaturedMedia.recent(grouped[MediaKind.MOVIE].orEmpty()) }
    // Holds only the first recent series, or null when there are no series.
    val latestSeries = remember(series) { FeaturedMedia.recent(series).firstOrNull() }

    // Home channels come first. Live entries whose id is already among them are dropped, and
    // non-live items follow. Only ids from homeChannels are checked, so repeats within liveList
    // stay.
    val combined = remember(homeChannels, liveList, live) {
        val seen = homeChannels.mapTo(HashSet()) { it.id }
        homeChannels + liveList.filter { it.id !in seen } + live.filter { it.kind != MediaKind.LIVE }
    }
    // PREMIERES shows the recent movies, not the whole movie group.
    val source = when (filter) {
        DashboardFilter.ALL -> combined
        DashboardFilter.PREMIERES -> latestMovies
        DashboardFilter.SERIES -> series
    }
    val browseResults = remember(source, searchText) {
        val query = searchText.trim()
        // A blank or whitespace-only query returns the source unchanged. Otherwise an item matches
        // when its title or category contains the trimmed query, ignoring case.
        if (query.isBlank()) source else source.filter {
            it.title.contains(query, ignoreCase = true) || it.category.contains(query, ignoreCase = true)
        }
    }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val listScope: LazyListScope.() -> Unit = {
        dashboardItems(
            state = state,
            live = live,
            browseResults = browseResults,
            latestMovies = latestMovies,
            latestSeries = latestSeries,
            homeChannels = homeChannels,
            filter = filter,
            searchText = searchText,
            searchChange = { searchText = it },
            resetVisibleLimit = { visibleLimit = 60 },
            searchImeAction = {
                focusManager.clearFocus()
                keyboardController?.hide()
            },
            setFilter = { choose(it) },
            actions = model,
            contentFocus = contentFocus,
        )()
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = listScope,
    )
}
