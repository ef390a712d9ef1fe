/*
 * Builds the TV home screen in Compose from the current OceanState. TvHomeScreen derives the lists
 * it shows from the visible catalog items: playable live channels, the configured featured pool,
 * the carousel order, sports channels and recent movies. It also holds the search, query and
 * shortcut state, which restarts with the active source, and passes all of it to homeContent.
 * homeContent draws the navigation row, then either the search or shortcut results (TvHomeResults)
 * or the live carousel, the shortcut tiles and the live channel row. Focus requesters tie these
 * together: the Home item, the carousel's play target and the Featured shortcut name one another
 * as up and down neighbours and as fallbacks. Every clickable tile goes through
 * Modifier.tvHomeTarget for its focus ring and click handling.
 */
package com.symerex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

private const val ChannelPreviewMillis = 10_000L

/**
 * Caps the featured live channels at 10. The same cap limits how many carousel channels lead the
 * fallback featured list when no featured pool is configured.
 */
private const val MaxFeaturedChannels = 10

private val homeTileShape = RoundedCornerShape(12.dp)

private val homeTileFill = Color(0xFF112939)

private val focusRingColor = Color(0xFF40F1F1)

private val shortcutRing =
    Brush.linearGradient(listOf(accent, violet))

/**
 * This function and the extension below both compile to a static method taking a Shelf, so the JVM
 * name keeps their signatures apart. It only delegates to the extension.
 */
@JvmName("tvNavigationIconOf")
fun tvNavigationIcon(shelf: Shelf): Symbol = shelf.tvNavigationIcon()

fun Shelf.tvNavigationIcon(): Symbol {
    // The when has no else branch, so a new Shelf entry fails to compile until it is given an
    // icon. FAVORITES uses the profile symbol.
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
private fun tvFeaturedSelection(state: OceanState): FeaturedSelection? {
    // Only an Xtream source gets featured polling. Any other mode, or no active source, leaves
    // active null, and the effect below then returns at once.
    val active = state.saved.active?.takeIf { it.mode == SourceMode.XTREAM }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The holder is recreated and reseeded from the catalog's featured value whenever the source
    // or that value changes, so a polled result is not carried over to another source.
    val featured = remember(active, state.catalog.featured) {
        mutableStateOf(state.catalog.featured)
    }

    // The effect is also keyed on loading, so a catalog load cancels polling and it starts again
    // once loading ends. repeatOnLifecycle cancels the poller when the screen leaves RESUMED and
    // relaunches it on return.
    LaunchedEffect(lifecycle, active, state.loading, state.catalog.featured) {
        if (active == null || state.loading) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A null result keeps the current selection rather than clearing it. The poller
            // fetches again every minute while the screen stays resumed.
            tvFeaturedPoller(active, featured)
        }
    }

    return featured.value
}

/**
 * Each derived list is recomputed through remember only when its inputs change. The effect and
 * handler below set Back and initial focus, and layout is delegated to homeContent inside
 * BoxWithConstraints so sizes can follow the available space.
 */
@Composable
fun TvHomeScreen(
    state: OceanState,
    model: OceanModel,
) {
    val catalog = state.catalog
    val adult = state.adultUnlocked
    // Recomputed only when the catalog or the adult-unlock flag changes.
    val items = remember(catalog, adult) { state.visibleItems }
    // Live channels without a playback entry are left out, so the channel row and the carousel's
    // tail hold only playable channels.
    val liveItems = remember(items) { items.filter { item -> item.kind == MediaKind.LIVE && item.playback != null } }
    val featuredSelection = tvFeaturedSelection(state)
    // For each MediaKind, in enum order, the openable items of that kind are matched against the
    // titles the selection names for it. With no selection an empty title list is passed. The pool
    // is therefore grouped by kind in enum order.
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
        configuredPool.filter { it.kind == MediaKind.LIVE }.take(MaxFeaturedChannels)
    }
    // Carrusel de directos: primero los destacados; si no hay, los primeros en vivo.
    val liveCarousel = remember(liveItems, liveFeatured) {
        // Featured live channels come first, then every playable live channel, with repeats
        // dropped by id. Example: featured [B, D] and live [A, B, C, D] give [B, D, A, C]. With no
        // featured live channel, FeaturedMedia.live(liveItems) supplies the leading part instead.
        val pool = (if (liveFeatured.isEmpty()) FeaturedMedia.live(liveItems) else liveFeatured) + liveItems
        pool.distinctBy { it.id }
    }
    // A channel counts as sports when its category contains deporte or sport, ignoring case, so
    // both Sports HD and DEPORTES match. Matches keep their carousel order.
    val deportes = remember(liveCarousel) {
        liveCarousel.filter {
            it.category.contains("deporte", true) || it.category.contains("sport", true)
        }
    }
    val moviesRecent = remember(items) { FeaturedMedia.recent(items.filter { it.kind == MediaKind.MOVIE }) }
    // A non-empty configured pool is used as it is. Otherwise the list is up to 10 carousel
    // channels, then the recent movies, then the recent series.
    val featuredItems = remember(configuredPool, liveCarousel, moviesRecent, items) {
        if (configuredPool.isNotEmpty()) {
            configuredPool
        } else {
            liveCarousel.take(MaxFeaturedChannels) + moviesRecent +
                FeaturedMedia.recent(items.filter { it.kind == MediaKind.SERIES })
        }
    }
    // True only when the configured pool holds a live channel. A carousel built from the fallback
    // alone leaves it false, and initial focus then goes to the Home navigation item instead of
    // the play target.
    val hasLives = liveFeatured.isNotEmpty()
    // Estado de la pantalla; se reinicia cuando cambia el id activo.
    val activeKey = state.saved.activeId
    val overlayItem = rememberSaveable(activeKey) { mutableStateOf<Media?>(null) }
    val selectedShortcut = rememberSaveable(activeKey) { mutableStateOf<TvShortcut?>(null) }
    val showSearch = rememberSaveable(activeKey) { mutableStateOf(false) }
    val searchText = rememberSaveable(activeKey) { mutableStateOf("") }
    val shortcutRequest = currentShortcut(selectedShortcut)
    // Retroceso: si hay búsqueda o atajo abierto, Atrás vuelve a Inicio.
    val backHome = isOverlayOpen(showSearch) || shortcutRequest != null
    val keyboard = LocalSoftwareKeyboardController.current
    val homeRoot = remember { FocusRequester() }
    val heroPrimary = remember { FocusRequester() }
    val searchButton = remember { FocusRequester() }
    val featuredShortcutFocus = remember { FocusRequester() }
    BackHandler(enabled = backHome) { showHome(keyboard, showSearch, searchText, selectedShortcut) }
    // Runs on each return to the home layout and whenever hasLives changes. hasLives implies a
    // non-empty carousel, so heroPrimary is attached whenever it is requested. Running from an
    // effect lets the target be composed before focus is requested.
    LaunchedEffect(backHome, hasLives) {
        if (!backHome) {
            (if (hasLives) heroPrimary else homeRoot).requestFocus()
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 16.dp),
    ) {
        // The constraints scope is passed on as box so homeContent can size the hero and the
        // channel tiles from the space left after padding.
        homeContent(backHome, state, featuredItems, deportes, moviesRecent, items, searchText, featuredShortcutFocus, homeRoot, model, hasLives, liveFeatured, overlayItem, heroPrimary, searchButton, featuredSelection, liveItems, liveCarousel, showSearch, keyboard, selectedShortcut, this)
    }
}

/**
 * Both reads happen during TvHomeScreen's composition, so changing either state recomposes it and
 * re-evaluates backHome.
 */
private fun currentShortcut(route: MutableState<TvShortcut?>) = route.value
private fun isOverlayOpen(search: MutableState<Boolean>) = search.value

// Closes search and shortcut results and returns to the home layout.
private fun showHome(
    keyboard: SoftwareKeyboardController?,
    showSearch: MutableState<Boolean>,
    searchText: MutableState<String>,
    selectedShortcut: MutableState<TvShortcut?>,
) {
    // Clearing the query means a later reopen of search starts with an empty field. Clearing the
    // shortcut too makes backHome false, which disables the Back handler and triggers the refocus
    // effect.
    keyboard?.hide()
    showSearch.value = false
    searchText.value = ""
    selectedShortcut.value = null
}

// The home layout: the navigation row, then either the search or shortcut results, or the live
// carousel, the four shortcuts and the row of live channels.
@Composable
private fun homeContent(
    backHome: Boolean,
    state: OceanState,
    featuredItems: List<Media>,
    deportes: List<Media>,
    moviesRecent: List<Media>,
    items: List<Media>,
    searchText: MutableState<String>,
    featuredShortcutFocus: FocusRequester,
    homeRoot: FocusRequester,
    model: OceanModel,
    hasLives: Boolean,
    liveFeatured: List<Media>,
    overlayItem: MutableState<Media?>,
    heroPrimary: FocusRequester,
    searchButton: FocusRequester,
    featuredSelection: FeaturedSelection?,
    liveItems: List<Media>,
    liveCarousel: List<Media>,
    showSearch: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    selectedShortcut: MutableState<TvShortcut?>,
    box: BoxWithConstraintsScope,
) {
    // Either limit switches to the compact sizes. Example: a 1280×720 dp screen minus the 28/16 dp
    // padding leaves 1224×688 dp, which is not compact.
    val compact = box.maxHeight < 480.dp || box.maxWidth < 825.dp
    // The hero takes 43% of the height, kept within 140–380 dp. 688 dp gives 295.8 dp, while 300
    // dp would give 129 dp, raised to 140.
    val heroHeight = (box.maxHeight * 0.43f).coerceIn(140.dp, 380.dp)
    // Four channels across; the 36 dp are the three 12 dp gaps of the row.
    val channelWidth = (box.maxWidth - 36.dp) / 4
    // Held here because both the Search navigation item and the results field use it.
    val searchFocus = remember { FocusRequester() }
    // The carousel starts on its first channel, a featured one when the selection names any.
    var selectedId by rememberSaveable { mutableStateOf("") }
    val shortcut = selectedShortcut.value
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OceanNetLogo()
            Spacer(Modifier.weight(1f))
            // Every shelf gets a navigation item. Only Home carries homeRoot, which is the target
            // for returning home, for the carousel's up key and for empty shortcut results.
            Shelf.entries.forEach { shelf ->
                TvHomeNav(shelf.title, compact, shelf == Shelf.HOME, tvNavigationIcon(shelf), if (shelf == Shelf.HOME) Modifier.focusRequester(homeRoot) else Modifier) {
                    // Home stays on this screen and only resets it. Every other shelf is handed to
                    // the model.
                    if (shelf == Shelf.HOME) showHome(keyboard, showSearch, searchText, selectedShortcut) else model.selectShelf(shelf)
                }
            }
            // remember(model) keeps the same action instance across recompositions as long as the
            // model is unchanged.
            TvHomeNav("Opciones", compact, icon = Symbol.SETTINGS, action = remember(model) { TvHomeScreenOptions(model) })
            TvHomeNav("Buscar", compact, icon = Symbol.SEARCH, modifier = Modifier.focusRequester(searchButton)) {
                // A second press while search is open refocuses the field and reopens the keyboard.
                if (showSearch.value) {
                    searchFocus.requestFocus()
                    keyboard?.show()
                } else {
                    // Opening search clears any selected shortcut. The results branch below checks
                    // search first in any case.
                    selectedShortcut.value = null
                    showSearch.value = true
                }
            }
        }
        if (backHome) {
            val query = searchText.value
            // The keys cover every input the branches read, including favorites and the active
            // source, so the results follow changes to either.
            val entries = remember(showSearch.value, query, shortcut, items, featuredItems, deportes, moviesRecent, state.favorites, state.saved.active) {
                val needle = query.trim()
                when {
                    // A blank query shows nothing instead of the whole catalog.
                    showSearch.value -> if (needle.isBlank()) emptyList() else items.filter {
                        it.title.contains(needle, true) || it.category.contains(needle, true)
                    }
                    shortcut == TvShortcut.FEATURED -> featuredItems
                    shortcut == TvShortcut.SPORTS -> deportes
                    shortcut == TvShortcut.PREMIERES -> moviesRecent
                    // Favorites are matched by the sha256 of each item's media key.
                    else -> items.filter { sha256(state.mediaKey(it)) in state.favorites }
                }
            }
            // onQuery writes straight into searchText, and the query read from it is one of the
            // remember keys above, so each keystroke recomputes the results.
            TvHomeResults(showSearch.value, query, { searchText.value = it }, shortcut, searchFocus, homeRoot, entries, state, model)
        } else {
            if (liveCarousel.isNotEmpty()) {
                // selectedId lives in homeContent as saveable state, so the carousel position
                // survives recreation. Play opens the channel with the whole carousel passed as
                // its list.
                TvHomeCarousel(liveCarousel, heroHeight, compact, selectedId, { selectedId = it }, heroPrimary, homeRoot, featuredShortcutFocus) {
                    model.open(it, true, liveCarousel)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The shortcut when has no else branch, so there is one tile per TvShortcut entry,
                // and weight(1f) shares the row width equally among them. Each tile shows artwork
                // from the first item of its list; Favorites always shows its icon.
                TvShortcut.entries.forEach {
                    val media = when (it) {
                        TvShortcut.FEATURED -> featuredItems.firstOrNull()
                        TvShortcut.SPORTS -> deportes.firstOrNull()
                        TvShortcut.PREMIERES -> moviesRecent.firstOrNull()
                        TvShortcut.FAVORITES -> null
                    }
                    // Only the Featured tile carries featuredShortcutFocus, which the carousel's
                    // play target names as its down neighbour.
                    val shortcutModifier = if (it == TvShortcut.FEATURED) Modifier.weight(1f).focusRequester(featuredShortcutFocus) else Modifier.weight(1f)
                    // Selecting a shortcut makes backHome true. That swaps this layout for the
                    // results and enables Back.
                    TvHomeShortcut(it, media, compact, shortcutModifier) { selectedShortcut.value = it }
                }
            }
            if (liveItems.isNotEmpty()) {
                Text("Canales en vivo", fontWeight = FontWeight.Bold, fontSize = if (compact) 19.sp else 22.sp, modifier = Modifier.semantics { heading() })
                LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(
                        liveItems.size,
                        key = TvHomeScreenKey(TvHomeScreenMediaId, liveItems),
                        contentType = TvHomeScreenContentType(TvHomeScreenNullContentType, liveItems),
                    ) { index -> TvHomeScreenItem(index, liveItems, channelWidth, compact, model, liveItems) }
                }
            } else {
                // A notice from the state takes precedence over the loading and empty texts.
                Text(state.notice ?: if (state.loading) "Cargando catálogo…" else "Sin canales en vivo", color = Muted)
                // The reload item appears only when a source is set and no load is running.
                if (!state.loading && state.saved.active != null) TvHomeNav("Recargar catálogo", compact, action = remember(model) { TvHomeScreenReload(model) })
            }
        }
    }
}

// Home carousel: live preview of the selected channel, its title and a play target.
// Left/right keys on the play target step between channels.
@Composable
private fun TvHomeCarousel(
    channels: List<Media>,
    height: Dp,
    compact: Boolean,
    selectedId: String,
    onSelect: (String) -> Unit,
    heroFocus: FocusRequester,
    homeFocus: FocusRequester,
    shortcutFocus: FocusRequester,
    play: (Media) -> Unit,
) {
    // An id that is not in the list, such as the initial empty one, gives −1, which falls back to
    // the first channel. The list must not be empty: the caller composes the carousel only when it
    // has channels.
    val index = channels.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    val channel = channels[index]
    val multiple = channels.size > 1
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Selects the channel `direction` steps away from the current one, wrapping around.
    fun step(direction: Int) {
        // mod keeps the result in range in both directions. Example: index 0 with direction −1
        // over 5 channels selects index 4.
        onSelect(channels[(index + direction).mod(channels.size)].id)
    }

    // Keyed on index, so every change of channel, automatic or by key press, restarts the 8 s
    // timer. After step(1), the new index relaunches this effect for the next round. Leaving
    // RESUMED cancels the wait, and returning starts it over.
    LaunchedEffect(channels, index, lifecycle) {
        if (!multiple) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(8_000L)
            step(1)
        }
    }

    val shape = RoundedCornerShape(16.dp)
    val fill = Color(0xFF111426)

    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(fill)
            .border(1.dp, Accent.copy(alpha = 0.5f), shape)
    ) {
        // The new key drops the previous preview's composition and remembered state on each
        // channel change instead of reusing them for the next channel.
        key(channel.id) {
            TvLivePreview(
                channel,
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .fillMaxWidth(0.68f),
            )
        }

        // The scrim is solid over the left 31% and fades out by 66%. The text column, which covers
        // the left 48%, sits on the solid part, while the preview on the right 68% shows through.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to fill,
                        0.31f to fill,
                        0.66f to Color.Transparent,
                    )
                )
        )

        Column(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(0.48f)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(9.dp).background(LiveRed, CircleShape))
                Text("LIVE", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            Text(
                channel.displayTitle,
                modifier = Modifier.semantics { heading() },
                fontSize = if (compact) 33.sp else 42.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (compact) 36.sp else 46.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )

            // Up leads to the Home navigation item and down to the Featured shortcut, instead of
            // whatever lies geometrically nearest.
            Row(
                Modifier
                    .focusRequester(heroFocus)
                    .focusProperties {
                        up = homeFocus
                        down = shortcutFocus
                    }
                    .onPreviewKeyEvent { event ->
                        if (!multiple) return@onPreviewKeyEvent false
                        // Both key-down and key-up of left or right are consumed, so focus stays
                        // on the target, but only key-up steps: one channel per press. With a
                        // single channel the keys are not handled here and move focus as usual.
                        val direction = when (event.key) {
                            Key.DirectionLeft -> -1
                            Key.DirectionRight -> 1
                            else -> return@onPreviewKeyEvent false
                        }
                        if (event.type == KeyEventType.KeyUp) {
                            step(direction)
                        }
                        true
                    }
                    .tvHomeTarget(homeTileFill) { play(channel) }
                    .padding(horizontal = 17.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconShape(Symbol.PLAY, Color.White, Modifier.size(19.dp))
                Text("Ver canal", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Selects the item `step` positions away from `current`, wrapping around the list in both directions.
internal fun tvHomeCarouselStep(onSelect:(String)->Unit,items:List<Media>,current:Int,step:Int){val next=((current+step)%items.size+items.size)%items.size;onSelect(items[next].id)}

/**
 * Navigation item. tvHomeTarget supplies the focus look, the click and, for the active item,
 * selected semantics. The 26×2 dp underline is always laid out and is transparent unless active,
 * so every item keeps the same height.
 */
@Composable fun TvHomeNav(title:String,compact:Boolean,active:Boolean=false,icon:Symbol?=null,modifier:Modifier=Modifier,action:()->Unit){Column(tvHomeTarget(modifier,active=active,onClick=action).padding(horizontal=if(compact)7.dp else 11.dp,vertical=6.dp),verticalArrangement=Arrangement.spacedBy(4.dp),horizontalAlignment=Alignment.CenterHorizontally){Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(6.dp)){if(icon!=null)IconShape(icon,Color.White,Modifier.size(17.dp));Text(title,fontSize=if(compact)14.sp else 17.sp,fontWeight=FontWeight.SemiBold,maxLines=1)};Spacer(Modifier.width(26.dp).height(2.dp).background(if(active)accent else Color.Transparent,CircleShape))}}

/**
 * Circular shortcut tile inside the gradient ring. It shows the given media's artwork when it has
 * some, otherwise the shortcut's own icon, with the title on one line below.
 */
@Composable private fun TvHomeShortcut(shortcut: TvShortcut, media: Media?, compact: Boolean, modifier: Modifier, action: () -> Unit) { Column(modifier = modifier.tvHomeTarget(action = action).padding(vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) { Box(modifier = Modifier.size(if (compact) 51.dp else 68.dp).clip(CircleShape).background(homeTileFill).border(2.dp, shortcutRing, CircleShape).padding(4.dp), contentAlignment = Alignment.Center) { if (media?.artwork != null) Artwork(media, Modifier.fillMaxSize().clip(CircleShape), media.kind != MediaKind.LIVE) else IconShape(shortcut.icon, accent, Modifier.size(26.dp)) }; Text(shortcut.title, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 14.sp else 16.sp, maxLines = 1) } }
/**
 * Channel tile sized by compact, with rounded artwork and a title cut to two lines. Because it
 * passes a fill, tvHomeTarget also gives it a 1 dp border while unfocused.
 */
@Composable internal fun TvHomeChannel(media: Media, modifier: Modifier, compact: Boolean, action: () -> Unit) { Row(modifier = modifier.height(if (compact) 55.dp else 67.dp).tvHomeTarget(fill = homeTileFill, action = action).padding(horizontal = 9.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Artwork(media, Modifier.size(if (compact) 38.dp else 47.dp).clip(RoundedCornerShape(7.dp)), false); Text(media.displayTitle, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 14.sp else 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) } }

// The search field with its keyboard handling, the title shown for a shortcut,
// the empty-state message and the results grid.
@Composable
private fun TvHomeResults(
    searching: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    shortcut: TvShortcut?,
    searchFocus: FocusRequester,
    homeFocus: FocusRequester,
    entries: List<Media>,
    state: OceanState,
    model: OceanModel,
) {
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val firstResultFocus = remember { FocusRequester() }
    if (searching) {
        // On the IME search action the keyboard is hidden. If the results from the last
        // composition are not empty, focus then moves down into the grid.
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .focusRequester(searchFocus)
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.DirectionCenter) {
                        // The D-pad centre key shows the keyboard on key-down. Both key-down and
                        // key-up are consumed, so the press goes no further down the field's
                        // handling.
                        if (event.type == KeyEventType.KeyDown) softwareKeyboardController?.show()
                        true
                    } else {
                        false
                    }
                },
            label = { Text("Buscar por título o categoría") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, autoCorrectEnabled = false),
            keyboardActions = KeyboardActions(
                onSearch = {
                    softwareKeyboardController?.hide()
                    if (entries.isNotEmpty()) focusManager.moveFocus(FocusDirection.Down)
                },
            ),
            singleLine = true,
        )
        // With a Unit key, focus is requested once when the field enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { searchFocus.requestFocus() }
    } else {
        // Results show only while search is open or a shortcut is set, so outside search a
        // shortcut is normally present. The empty string covers null.
        Text(shortcut?.title ?: "", fontSize = 25.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
    }
    if (entries.isEmpty()) {
        // With nothing to focus among the results, focus moves to the Home item once per shortcut.
        // While searching it stays in the field.
        if (!searching) LaunchedEffect(shortcut) { homeFocus.requestFocus() }
        Text(
            when {
                // A blank query while searching gets a prompt. The Favorites shortcut has its own
                // empty text, and every other case reports no results.
                searching && query.isBlank() -> "Escribe un título o una categoría."
                shortcut == TvShortcut.FAVORITES -> "Sin favoritos"
                else -> "Sin resultados"
            },
            color = muted,
        )
        // The early return keeps the grid out of composition when there is nothing to show, so
        // entries.first() below always has an element.
        return
    }
    // A new grid (and scroll position) for every search, shortcut or query change.
    key(searching, shortcut, query) {
        // Adaptive columns fit as many cells of at least 174 dp as the width allows. Example: 1224
        // dp with 12 dp gaps gives (1224 + 12) / 186 = 6 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(174.dp),
            contentPadding = PaddingValues(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the first tile carries firstResultFocus, and takes focus once shown.
            val firstItemKey = entries.first().id
            items(
                count = entries.size,
                key = TvHomeResultsKey(TvHomeResultsMediaId, entries),
                contentType = TvHomeResultsContentType(TvHomeResultsNullContentType, entries),
            ) { index ->
                TvHomeResultsItem(index, entries, state, model, firstResultFocus, entries, searching, firstItemKey)
            }
        }
    }
}

// The same target for a modifier handed in as argument, as the navigation items call it.
@Composable
private fun tvHomeTarget(modifier: Modifier, active: Boolean, onClick: () -> Unit): Modifier =
    modifier.tvHomeTarget(semanticsActive = active, action = onClick)

/**
 * Common look for every clickable target in this file. Each target tracks its own focus and, while
 * focused, switches to the focus fill and a 2 dp focusRingColor ring.
 */
@Composable
private fun Modifier.tvHomeTarget(
  fill: Color = Color.Transparent,
  semanticsActive: Boolean = false,
  action: () -> Unit,
): Modifier {
  // The flag is remembered at each call site's position, so every target keeps its own focus
  // state.
  var focused by remember { mutableStateOf(false) }

  // onFocusChanged comes before clickable so it sees the focus of the clickable's own focus target
  // further down the chain. clip precedes background so the fill takes the rounded shape. When
  // unfocused, a target with a fill gets a 1 dp border and a transparent one gets none.
  return this
    .onFocusChanged { focused = it.isFocused }
    .clip(homeTileShape)
    .background(if (focused) Color(0xFF123C46) else fill)
    .border(
      width = if (focused) 2.dp else 1.dp,
      color = if (focused) focusRingColor else if (fill != Color.Transparent) border else Color.Transparent,
      shape = homeTileShape,
    )
    .semantics {
      // Only announce selection when the target is marked active.
      if (semanticsActive) {
        selected = true
      }
    }
    .clickable(
      role = Role.Button,
      onClick = action,
    )
}
