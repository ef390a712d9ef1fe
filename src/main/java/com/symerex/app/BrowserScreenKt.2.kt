package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The section page lists a shelf's media with search, category picks and a preview, and opens the category panel.
@Composable
private fun SectionPage(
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
    chooseCategory: (String) -> Unit,
    showAll: () -> Unit,
    leaveAll: () -> Unit
) {
    val panelState = remember { mutableStateOf(false) }
    val isLive = shelf == Shelf.LIVE
    val categories = remember(entries) { entries.map { it.category }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER) }
    val featured = state.catalog.featured
    val defaultCategory = featured?.liveCategory?.takeIf { isLive && useDefaultLiveCategory }
    // Matches the configured live category against existing categories, ignoring case and
    // surrounding spaces. If none matches, this is null and the live list shows every category.
    val defaultCategoryName = defaultCategory?.let { value -> categories.firstOrNull { it.trim().equals(value.trim(), true) } }
    // The configured live category replaces the chosen one only when it is set.
    val selectedCategory = if (defaultCategory != null) defaultCategoryName else category
    val searchResults = remember(entries, selectedCategory, query) {
        val wantedQuery = query.trim()
        // With no category and a blank query, the entries list itself is returned. A blank trimmed
        // query matches every title, so only the category filter then applies.
        if (selectedCategory == null && wantedQuery.isEmpty()) entries else entries.filter {
            (selectedCategory == null || it.category == selectedCategory) &&
                it.title.contains(wantedQuery, ignoreCase = true)
        }
    }
    // Uses the chosen category, not the configured live one, so a configured live category alone
    // does not turn off the featured layout.
    val featuredDefault = !searching && category == null && query.isBlank() && !all
    val featuredKind = shelf.kind
    val ranked = remember(entries, shelf, featured) {
        val configured = shelf.kind?.let { kind -> state.catalog.featured?.titles(kind) }.orEmpty()
        FeaturedMedia.configured(entries.filter { it.canOpen }, configured)
    }
    val shelfFeatured = remember(entries, shelf, ranked) {
        // Configured featured titles win. Only when none of them match an openable entry does each
        // shelf fall back to its own ranking.
        ranked.ifEmpty {
            when (shelf) {
                Shelf.LIVE -> FeaturedMedia.live(entries)
                Shelf.MOVIES, Shelf.SERIES -> FeaturedMedia.recent(entries.filter { it.canOpen })
                Shelf.HOME, Shelf.FAVORITES -> emptyList()
            }
        }
    }
    val hero = if (
        featuredDefault &&
        (featuredKind == MediaKind.MOVIE || featuredKind == MediaKind.SERIES)
    ) {
        // Falls back to the first entry, which need not be openable, when no featured media exist.
        shelfFeatured.firstOrNull() ?: entries.firstOrNull()
    } else {
        null
    }
    // Empty when there is no hero. Otherwise the hero is left out so it is not listed twice under
    // its category.
    val remainingByCategory = remember(entries, hero) {
        hero?.let { selectedHero -> entries.filter { it.id != selectedHero.id }.groupBy { it.category } }.orEmpty()
    }
    val livePreview = remember(entries, state.previewId) {
        entries.firstOrNull { it.id == state.previewId }
    }
    val browserVisible = shelf == state.shelf && state.page == Page.Browser && (!state.loading || state.loadingRemainingCatalog) &&
        state.notice == null && MediaKind.LIVE !in state.catalog.unavailable
    // Ranks only within an explicitly chosen category and never while searching.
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
    val openDefaultCategory: (String) -> Unit = { selected ->
        openCategory(chooseCategory, featuredKind, selectedCategory, scope, listState, selected)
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
            selectedCategory, panelState, model, actions, browserVisible, leaveAll, openDefaultCategory, showAll, this
        )
    }

    if (isPanelShown(panelState)) {
        OceanPanel({ setPanelShown(panelState, false) }) {
            panelContent(categories, selectedCategory, openDefaultCategory, panelState)
        }
    }
}
