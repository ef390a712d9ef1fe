package com.symerex.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

private const val ChannelPreviewMillis = 10_000L

private const val MaxFeaturedChannels = 10

private val homeTileShape = RoundedCornerShape(12.dp)

private val homeTileFill = Color(0xFF112939)

private val remoteFocus = Color(0xFF40F1F1)

private val shortcutRing =
    Brush.linearGradient(listOf(accent, violet))

fun Shelf.tvNavigationIcon(): Symbol {
    return when (this) {
        Shelf.HOME -> Symbol.HOME
        Shelf.LIVE -> Symbol.TV
        Shelf.MOVIES -> Symbol.FILM
        Shelf.SERIES -> Symbol.SERIES
        Shelf.FAVORITES -> Symbol.PROFILE
    }
}

// Featured selection for the active Xtream source, refreshed while the screen is resumed.
@Composable
private fun tvFeaturedSelection(state: OceanState): FeaturedSelection {
    val active = state.saved.active?.takeIf { it.mode == SourceMode.XTREAM }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on source and catalog value, so a new source or catalog resets the local override to
    // the catalog's featured list.
    var featured by remember(active, state.catalog.featured) {
        mutableStateOf(state.catalog.featured)
    }

    LaunchedEffect(lifecycle, active, state.loading, state.catalog.featured) {
        // Without an Xtream source, or while loading, the catalog value stays shown.
        if (active == null || state.loading) return@LaunchedEffect
        // Runs the fetch each time the screen reaches RESUMED and cancels it when paused, so every
        // resume fetches a fresh selection.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A null result keeps the current selection rather than clearing it.
            featuredSelection(active)?.let { featured = it }
        }
    }

    return featured
}

private suspend fun featuredSelection(source: Source): FeaturedSelection? =
    OceanDataHub.featuredChannels(source)?.let { recommendation ->
        FeaturedSelection(
            channels = recommendation.channels,
            categoryId = recommendation.categoryId,
            label = recommendation.label,
            scanned = recommendation.scanned,
            hasMore = recommendation.hasMore,
        )
    }
