package com.symerex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

@Composable
fun TvHomeScreen(
    state: OceanState,
    model: OceanModel,
) {
    val catalog = state.catalog
    val adult = state.adultUnlocked
    // visibleItems is read again only when the catalog or the adult unlock changes. Other changes
    // to state do not refresh this list.
    val items = remember(catalog, adult) { state.visibleItems }
    val liveItems = remember(items) { items.filter { item -> item.kind == MediaKind.LIVE && item.playback != null } }
    val featuredSelection = tvFeaturedSelection(state)
    val configuredPool = remember(items, featuredSelection) {
        MediaKind.entries.flatMap { kind ->
            FeaturedMedia.configured(
                items.filter { item -> item.kind == kind && item.canOpen },
                featuredSelection?.titles(kind).orEmpty(),
            )
        }
    }
    // Como máximo 10 canales en vivo destacados.
    val liveFeatured = remember(configuredPool) {
        configuredPool.filter { it.kind == MediaKind.LIVE }.take(10)
    }
    // Carrusel de directos: primero los destacados; si no hay, los primeros en vivo.
    val liveFeatured2 = remember(liveItems, liveFeatured) {
        // Featured channels come first and every live item is appended after them. distinctBy
        // keeps the first copy, so featured order wins: featured [A,B] and live [B,C,A] give
        // [A,B,C].
        val pool = (if (liveFeatured.isEmpty()) FeaturedMedia.live(liveItems) else liveFeatured) + liveItems
        pool.distinctBy { it.id }
    }
    val deportes = remember(liveFeatured2) {
        // The match ignores case, so "Deportes" and "SPORTS" both count.
        liveFeatured2.filter {
            it.category.contains("deporte", true) || it.category.contains("sport", true)
        }
    }
    val moviesRecent = remember(items) { FeaturedMedia.recent(items.filter { it.kind == MediaKind.MOVIE }) }
    val configuredPool2 = remember(configuredPool, liveFeatured2, moviesRecent, items) {
        // The fallback runs only when no configured title matched any kind. It is up to 10 live
        // items, then recent movies, then recent series.
        if (configuredPool.isNotEmpty()) {
            configuredPool
        } else {
            liveFeatured2.take(10) + moviesRecent +
                FeaturedMedia.recent(items.filter { it.kind == MediaKind.SERIES })
        }
    }
    val carouselItems = configuredPool2
    // This depends only on configured live titles, not on the fallback carousel.
    val hasLives = liveFeatured.isNotEmpty()
    // Estado de la pantalla; se reinicia cuando cambia el id activo.
    val activeKey = state.saved.activeId
    // These values survive recreation and reset when activeId changes.
    val overlayItem = rememberSaveable(activeKey) { mutableStateOf<Media?>(null) }
    val routeOf = rememberSaveable(activeKey) { mutableStateOf<TvShortcut?>(null) }
    val showSearch = rememberSaveable(activeKey) { mutableStateOf(false) }
    val searchText = rememberSaveable(activeKey) { mutableStateOf("") }
    val shortcutRequest = currentShortcut(routeOf)
    // Retroceso: si hay búsqueda o atajo abierto, Atrás vuelve a Inicio.
    val backHome = isOverlayOpen(showSearch) || shortcutRequest != null
    val keyboard = LocalSoftwareKeyboardController.current
    val homeRoot = remember { FocusRequester() }
    val heroPrimary = remember { FocusRequester() }
    val searchButton = remember { FocusRequester() }
    val nowRow = remember { FocusRequester() }
    BackHandler(enabled = backHome) { showHome(keyboard, showSearch, searchText, routeOf) }
    LaunchedEffect(backHome, hasLives) {
        // This runs when the screen returns home or hasLives changes. heroPrimary gets focus only
        // when hasLives is true.
        if (!backHome) {
            (if (hasLives) heroPrimary else homeRoot).requestFocus()
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 16.dp),
    ) {
        homeContent(backHome, state, carouselItems, deportes, moviesRecent, items, searchText, nowRow, homeRoot, model, hasLives, liveFeatured, overlayItem, heroPrimary, searchButton, featuredSelection, liveItems, liveFeatured2, showSearch, keyboard, routeOf, this)
    }
}
