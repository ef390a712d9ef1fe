package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

internal val Inset = 20.dp
private val cardShape = RoundedCornerShape(14.dp)
private val programmeTime = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun BrowserScreen(state: OceanState, model: OceanModel, actions: AccountActions) {
    // every sheet state resets when the shelf or the active list changes
    var searching by remember(state.shelf, state.saved.activeId) { mutableStateOf(false) }
    var query by remember(state.shelf, state.saved.activeId) { mutableStateOf("") }
    var category by remember(state.shelf, state.saved.activeId) { mutableStateOf<String?>(null) }
    var showFilters by remember(state.shelf, state.saved.activeId) { mutableStateOf(true) }
    var showAll by remember(state.shelf, state.saved.activeId) { mutableStateOf(false) }

    // The list is rebuilt only when catalog or adultUnlocked change; any other input to
    // visibleItems is read from the cached result until one of those two changes.
    val visible = remember(state.catalog, state.adultUnlocked) { state.visibleItems }
    val byKind = remember(visible) { visible.groupBy { it.kind } }
    // Page count equals Shelf.entries.size, so a shelf's ordinal is its page index and the
    // reverse.
    val pager = rememberPagerState(initialPage = state.shelf.ordinal) { Shelf.entries.size }
    val scope = rememberCoroutineScope()

    // swipes between shelves are reported back to the model
    LaunchedEffect(pager, model) {
        // drop(1) skips the page the pager starts on, so only later settles call selectShelf;
        // opening the screen never reports the shelf it was given.
        snapshotFlow { pager.settledPage }.drop(1).collect { page ->
            model.selectShelf(Shelf.entries[page])
        }
    }
    // shelf changes made elsewhere move the pager along
    LaunchedEffect(state.shelf) {
        // No jump is made when the pager already shows the shelf or while a swipe is in progress,
        // so a drag is not cut short. scrollToPage moves without animation.
        if (pager.settledPage != state.shelf.ordinal && !pager.isScrollInProgress) {
            pager.scrollToPage(state.shelf.ordinal)
        }
    }
    // drop a category that no longer has anything on this shelf
    LaunchedEffect(visible, state.shelf) {
        if (category != null) {
            // A shelf whose kind is null matches items of every kind, so only the category has to
            // match.
            val stillThere = visible.any {
                it.category == category && (state.shelf.kind == null || it.kind == state.shelf.kind)
            }
            if (!stillThere) category = null
        }
    }

    // The white backdrop is used only on the home page and only once there are items; otherwise
    // the ocean background applies.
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
                if (visible.isNotEmpty()) {
                    // Search is not offered on the home or favourites shelves.
                    if (state.shelf != Shelf.HOME && state.shelf != Shelf.FAVORITES) {
                        ActionIcon(
                            if (searching) "Cerrar b\u00fasqueda" else "Buscar",
                            if (searching) Symbol.CLOSE else Symbol.SEARCH,
                            {
                                searching = !searching
                                // Closing search also empties the query, so no hidden text keeps
                                // filtering the shelves.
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

        if (visible.isEmpty()) {
            LazyColumn(contentPadding = PaddingValues(Inset)) {
                item { Welcome(state, model) }
            }
        } else {
            if (searching) {
                val focus = remember { FocusRequester() }
                // Focus is requested once, when the field enters composition, because the
                // FocusRequester is remembered and used as the key.
                LaunchedEffect(focus) { focus.requestFocus() }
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
            // The highlight follows currentPage rather than state.shelf, so it moves during a
            // swipe. A tap only animates the pager, and the model hears of it through the
            // settledPage collector once the page settles.
            BottomNavigation(Shelf.entries[pager.currentPage]) { shelf ->
                scope.launch { pager.animateScrollToPage(shelf.ordinal) }
            }
        }
    }
}

@Composable
private fun BottomNavigation(active: Shelf, onSelect: (Shelf) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(White4)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(16.dp, 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Shelf.entries.forEach { shelf ->
            val selected = shelf == active
            FilledIconToggleButton(
                checked = selected,
                onCheckedChange = { onSelect(shelf) },
                colors = IconButtonDefaults.filledIconToggleButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = White70,
                    checkedContainerColor = shelf.accentColor,
                    checkedContentColor = White,
                ),
                modifier = Modifier.size(56.dp),
            ) {
                Icon(shelf.icon, contentDescription = shelf.label, modifier = Modifier.size(28.dp))
            }
        }
    }
}
