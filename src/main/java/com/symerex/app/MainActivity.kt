/*
 * Hosts a Compose UI that routes on the page in OceanModel's state flow: a display-mode chooser
 * while no mode is stored or one is requested, then the welcome slides, a fullscreen player, the
 * login screen, or a routed tree for browser, options, details and server pages. The chosen mode
 * is kept in private shared preferences and drives layout, system-bar colour and orientation.
 * Lifecycle hooks lock adult content on real stops and reload on restart at most once a minute.
 * OceanPanel shows options and details as a bottom sheet on non-TV layouts, and swipeToGoBack adds
 * the edge-swipe back gesture used by the routed tree and the panel.
 */
package com.symerex.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.absoluteValue
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var model: OceanModel
    /**
     * Computed once from the hardware, unlike television below, which follows the chosen mode; it
     * alone decides whether orientation is ever forced and what the chooser is told about remote
     * input.
     */
    private val televisionDevice by lazy { isAndroidTv() }
    private val displaySettings by lazy { getSharedPreferences("ocean_display", MODE_PRIVATE) }
    /**
     * Compose state, so setting it from the chooser recomposes the content; null means no mode is
     * stored and forces the chooser at the next composition.
     */
    private var displayMode: DeviceDisplayMode? by mutableStateOf(null)
    /**
     * Re-evaluated on every read against the current configuration, e.g. a smallest width of 720dp
     * gives TABLET and 411dp gives PHONE, unless the device itself is a TV.
     */
    private val suggestedMode: DeviceDisplayMode
        get()
            = when {
            televisionDevice -> DeviceDisplayMode.TV
            resources.configuration.smallestScreenWidthDp >= 600 -> DeviceDisplayMode.TABLET
            else -> DeviceDisplayMode.PHONE
        }
    /**
     * A phone or tablet whose user picked TV also gets the TV layout, theme and D-pad handling.
     */
    private val television: Boolean
        get()= (displayMode ?: suggestedMode) == DeviceDisplayMode.TV
    // Elapsed realtime of the last reload made on restart.
    private var lastRoutingRefresh = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent system bars with light content on both.
        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT).also {
            enableEdgeToEdge(statusBarStyle = it, navigationBarStyle = it)
        }
        // A stored "MOBILE" resolves to the device's suggested mode; a missing key or a name
        // matching no enum entry leaves null, so the chooser is shown again.
        displayMode = when (val stored = displaySettings.getString("mode", null)) {
            "MOBILE" -> suggestedMode
            null -> null
            else -> DeviceDisplayMode.entries.firstOrNull { it.name == stored }
        }
        // Runs before setContent so a phone set to TV mode starts in landscape.
        applyOrientation()
        model = ViewModelProvider(this)[OceanModel::class.java]
        model.start(false)
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            var showWelcome by rememberSaveable { mutableStateOf(false) }
            var showDeviceMode by rememberSaveable { mutableStateOf(false) }
            // Each increment is handed to AndroidAppUpdates as requestedCheck; it is saveable so a
            // count survives recreation.
            var updateCheck by rememberSaveable { mutableIntStateOf(0) }
            val managedAccount = !state.demo
            val activeMode = displayMode ?: suggestedMode
            // Demo sessions offer no manual update check.
            val requestUpdateCheck: (() -> Unit)? =
                if (managedAccount)
                    { { updateCheck++ } }
                else
                    null
            // Passes the active mode, the optional update-check trigger and a callback that
            // reopens the mode chooser to the account and options screens.
            val accountActions = AccountActions(activeMode, requestUpdateCheck) { showDeviceMode = true }
            val needsMode = displayMode == null
            val catalog = state.catalog
            val adultUnlocked = state.adultUnlocked
            // Recomputed only when the catalog or the unlock flag changes; e.g. a catalog holding
            // only adult items while locked yields false.
            val hasVisibleItems = remember(catalog, adultUnlocked) {
                catalog.items.any { adultUnlocked || !it.isAdult }
            }
            // Light bars (dark icons) only on the phone or tablet home shelf with something to
            // show and no overlay screen, matching the white background chosen below.
            val useLightBars = !television &&
                    !needsMode &&
                    !showDeviceMode &&
                    !showWelcome &&
                    state.page == Page.Browser &&
                    state.shelf == Shelf.HOME &&
                    hasVisibleItems
            // Dark bar icons only over the white home backdrop.
            SideEffect {
                val insets = WindowCompat.getInsetsController(window, window.decorView)
                insets.isAppearanceLightStatusBars = useLightBars
                insets.isAppearanceLightNavigationBars = useLightBars
            }
            // Keeps per-key saved state such as scroll position of the catalog while another page
            // replaces it, with separate keys for the TV and touch layouts.
            val tabSaves = rememberSaveableStateHolder()
            OceanTheme(television) {
                // && binds before ||: enabled while the chooser is open, or once a mode exists and
                // the welcome is shown or the page is not Browser; on the bare browser it is off
                // so system back leaves the activity.
                BackHandler(enabled = showDeviceMode || !needsMode && (showWelcome || state.page != Page.Browser)) {
                    when {
                        showDeviceMode -> showDeviceMode = false
                        showWelcome -> showWelcome = false
                        // On a Server or Login page while loading, back is consumed but ignored,
                        // so a request in flight is not abandoned.
                        state.page !is Page.Server && state.page != Page.Login || !state.loading -> model.back()
                    }
                }
                if (needsMode || showDeviceMode) {
                    // A Cancel action is offered only when the chooser was opened on request; the
                    // first-run chooser must be answered.
                    DeviceModeScreen(
                        initial = activeMode,
                        remote = televisionDevice,
                        cancel = { showDeviceMode = false }.takeIf { showDeviceMode },
                    ) {
                        // Stored by enum name, which the mapping in onCreate reads back on the
                        // next launch.
                        displaySettings.edit().putString("mode", it.name).apply()
                        displayMode = it
                        applyOrientation()
                        showDeviceMode = false
                        // If the chooser was opened from the welcome slides, both close and the
                        // model steps back once.
                        if (showWelcome) {
                            showWelcome = false
                            model.back()
                        }
                    }
                } else if (showWelcome) {
                    OceanWelcomeScreen(
                        changeDisplayMode = { showDeviceMode = true },
                        finish = { showWelcome = false },
                    )
                } else if (state.page is Page.Player) {
                    val play = state.page as Page.Player
                    if (play.channelId != null) {
                        LiveChannelsScreen(play, state, model, ::immersive, television)
                    } else {
                        PlayerScreen(play, model::back, ::immersive, television)
                    }
                } else if (state.page == Page.Login || state.page == Page.Browser && state.restored && state.saved.active == null && !state.demo) {
                    AccountLoginScreen(
                        state = state,
                        model = model,
                        television = television,
                        canGoBack = state.page == Page.Login,
                        actions = accountActions,
                    )
                } else {
                    // Swipe-back uses the same rule as the BackHandler: off on Browser and while a
                    // Server page is loading.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .then(
                                if (useLightBars) {
                                    Modifier.background(Color.White)
                                } else {
                                    Modifier.oceanBackground()
                                },
                            ).systemBarsPadding()
                            .swipeToGoBack(
                                enabled = state.page != Page.Browser && (state.page !is Page.Server || !state.loading),
                                onBack = model::back,
                            ),
                    ) {
                        when (val page = state.page) {
                            Page.Browser, Page.Options, is Page.Details -> {
                                // On TV, options and details replace the browser, centred at 640dp
                                // and 900dp max width; on other layouts the browser stays composed
                                // beneath a bottom sheet.
                                if (television) {
                                    when (page) {
                                        Page.Options ->
                                            Box(Modifier
                                                .widthIn(max = 640.dp)
                                                .fillMaxSize()
                                                .align(Alignment.Center),
                                            ) {
                                                OptionsScreen(state, model, accountActions, resetWelcome = {showWelcome = true})
                                            }
                                        is Page.Details ->
                                            Box(
                                                Modifier
                                                    .widthIn(max = 900.dp)
                                                    .fillMaxSize()
                                                    .align(Alignment.Center),
                                            ) {
                                                DetailsScreen(page, model)
                                            }
                                        else ->
                                            tabSaves.SaveableStateProvider("tv-catalog") {
                                                TvBrowserScreen(state, model, accountActions)
                                            }
                                    }
                                } else {
                                    tabSaves.SaveableStateProvider("catalog") {
                                        BrowserScreen(state, model, accountActions)
                                    }
                                    if (page == Page.Options) {
                                        OceanPanel(close = model::back) {
                                            OptionsScreen(state, model, accountActions, resetWelcome = {showWelcome = true})
                                        }
                                    } else if (page is Page.Details) {
                                        OceanPanel(close = model::back) {
                                            DetailsScreen(page, model)
                                        }
                                    }
                                }
                            }

                            // Both empty arms exist only to keep the when exhaustive; earlier
                            // branches already catch these pages.
                            Page.Login -> { /* handled before the routed tree */
                            }
                            is Page.Server -> ServerScreen(page, state, model)
                            is Page.Player -> { /* handled by the fullscreen branch */
                            }
                        }
                    }
                }
                // Update prompts are off in demo sessions and run only on Browser or Login after
                // restore with no welcome or chooser in front.
                if (managedAccount) {
                    AndroidAppUpdates(
                        enabled = state.restored && (state.page == Page.Browser || state.page == Page.Login) && !showWelcome && !needsMode && !showDeviceMode,
                        requestedCheck = updateCheck,
                    )
                }
            }
        }
    }

    /**
     * On a TV layout with a player page holding more than one channel, D-pad up and down are
     * consumed on both press and release but step the channel only on a non-cancelled ACTION_UP,
     * so one press moves exactly one channel: up is +1, down is -1. The isInitialized check keeps
     * an early key event from touching an unassigned model.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (television && this::model.isInitialized) {
            val play = model.state.value.page as? Page.Player
            if (play != null && play.channels.size > 1 && (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    model.stepLiveChannel(if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) 1 else -1)
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        // A configuration change such as rotation also stops the activity; skipping those keeps an
        // unlocked adult session unlocked.
        if (!isChangingConfigurations) {
            model.lockAdult()
        }
        super.onStop()
    }

    /**
     * Reloads only on the Browser page, when idle, at least 60 s after the last such reload, and
     * when the active account is managed or has an iromanName. Since lastRoutingRefresh starts at
     * 0, the first qualifying restart reloads once elapsed realtime passes 60 000 ms.
     */
    override fun onRestart() {
        super.onRestart()
        val s = model.state.value
        val active = s.saved.active
        val now = SystemClock.elapsedRealtime()
        if (s.page == Page.Browser &&
            !s.loading &&
            now - lastRoutingRefresh >= 60_000 &&
            active?.let { it.managed || it.iromanName != null } == true
        ) {
            lastRoutingRefresh = now
            model.reload()
        }
    }

    /**
     * Passed to the player screens; hiding the bars also forces landscape, and showing them again
     * restores the orientation implied by the chosen mode.
     */
    internal fun immersive(enabled: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Hidden bars can be revealed briefly by an edge swipe and hide again on their own.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (enabled) hide(WindowInsetsCompat.Type.systemBars()) else show(WindowInsetsCompat.Type.systemBars())
        }
        applyOrientation(enabled)
    }

    private fun applyOrientation(forceLandscape: Boolean = false) {
        // TV hardware is never given a requested orientation; a phone or tablet gets sensor
        // landscape while forced or in TV mode, otherwise unspecified.
        if (!televisionDevice) {
            val orientation =
                if (forceLandscape || displayMode == DeviceDisplayMode.TV)
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // Assigned only on change, so repeated calls do not re-request the same orientation.
            if (requestedOrientation != orientation) requestedOrientation = orientation
        }
    }
}

@Composable
fun OceanPanel(close: () -> Unit, content: @Composable () -> Unit) {
    // skipPartiallyExpanded makes the sheet open fully at once, without a half-height stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close, sheetState = state,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = navigation
    ) {
        // The body fills 88% of the height; dismissing the sheet and an edge swipe inside it both
        // call close.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .swipeToGoBack(onBack = close)
        ) { content() }
    }
}

@Composable
fun OceanWelcomeScreen(changeDisplayMode: () -> Unit, finish: () -> Unit) {
    // Three fixed slides of title, body and symbol, remembered so the list is built once per
    // composition lifetime.
    val slides = remember {
        listOf(
            Triple("Ingresa con tu cuenta", "Usa el usuario y la contraseña que recibiste para acceder al catálogo.", Symbol.LIST),
            Triple("Reproduce a tu ritmo", "Toca la imagen para pausar. Las películas pueden continuar donde las dejaste.", Symbol.PLAY),
            Triple("Configura el control parental", "Crea un PIN en Opciones para desbloquear el contenido identificado como adulto.", Symbol.CHECK)
        )
    }
    val pager = rememberPagerState { slides.size }
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .oceanBackground()
            .systemBarsPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OceanNetLogo()
            Spacer(Modifier.weight(1f))
            TextButton(onClick = changeDisplayMode, modifier = Modifier.tvFocusBorder()) { Text("Cambiar vista") }
            TextButton(onClick = finish, modifier = Modifier.tvFocusBorder()) { Text("Salir") }
        }
        HorizontalPager(pager, modifier = Modifier.weight(1f)) { page ->
            val (title, body, symbol) = slides[page]
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically)
            ) {
                Box(Modifier.size(112.dp).background(panel, RoundedCornerShape(28.dp)), contentAlignment = Alignment.Center) {
                    IconShape(symbol, accent, Modifier.size(46.dp))
                }
                Text(title, fontSize = 29.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(body, color = muted, fontSize = 16.sp, lineHeight = 23.sp, textAlign = TextAlign.Center)
            }
        }
        Row(Modifier.align(Alignment.CenterHorizontally).padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One dot per slide; the current page's dot is drawn at 9dp in the accent colour, the
            // others at 7dp in faded muted.
            repeat(slides.size) { index ->
                Box(Modifier.size(if (index == pager.currentPage) 9.dp else 7.dp).background(if (index == pager.currentPage) accent else muted.copy(alpha = .37f), CircleShape))
            }
        }
        // The primary action advances with an animated scroll on the coroutine scope and calls
        // finish only on the last slide.
        val last = pager.currentPage == slides.lastIndex
        PrimaryAction(if (last) "Empezar" else "Siguiente", Symbol.PLAY, {
            if (last) finish() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
        })
    }
}

/**
 * Calls [onBack] when a touch that starts within [edgeWidth] of the left or right
 * edge is swiped inward and released. Touches are observed at the Final pass
 * without being consumed, so scrolling, buttons and dragging inside keep working.
 */
@Composable
fun Modifier.swipeToGoBack(enabled: Boolean = true, edgeWidth: Dp = 64.dp, onBack: () -> Unit): Modifier {
    // Holding the latest onBack in a state object lets the pointer handler call the current
    // callback without being rebuilt when a new lambda is passed.
    val currentBack = rememberUpdatedState(onBack)
    if (!enabled) return this
    // Keyed by edgeWidth and the stable state holder, so the handler survives recompositions that
    // pass a new onBack.
    val handler = remember(edgeWidth, currentBack) {
        PointerInputEventHandler {
            awaitEachGesture {
                // requireUnconsumed = false lets a down already claimed by a child still start the
                // gesture.
                val down = awaitFirstDown(requireUnconsumed = false)
                val edge = edgeWidth.toPx()
                val fromStart = down.position.x <= edge
                // Measured against this element's width, so a very narrow element can count a
                // touch as both fromStart and fromEnd.
                val fromEnd = down.position.x >= size.width - edge
                if (!fromStart && !fromEnd) return@awaitEachGesture
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // If the tracked pointer leaves the event, the gesture is abandoned.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (change.pressed) continue
                    // A lift that arrives with any event type other than Release ends the gesture
                    // without going back.
                    if (event.type != PointerEventType.Release) break
                    val dx = change.position.x - down.position.x
                    val dy = (change.position.y - down.position.y).absoluteValue
                    val backward = (fromStart && dx > 0f) || (fromEnd && dx < 0f)
                    // Needs an inward move of at least 65dp with vertical drift under 60% of it;
                    // at density 2.625 that is about 171 px, so a left-edge swipe of dx = 200 px
                    // goes back with dy = 100 px but not with dy = 130 px, since 200 × 0.6 = 120.
                    if (backward && dx.absoluteValue >= 65.dp.toPx() && dy < dx.absoluteValue * 0.6f) currentBack.value()
                    break
                }
            }
        }
    }
    // Restarting pointerInput only when edgeWidth or the handler changes keeps a gesture in
    // progress from being cancelled by recomposition.
    return pointerInput(edgeWidth, handler)
}
