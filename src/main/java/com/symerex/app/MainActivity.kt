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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {
    private lateinit var model: OceanModel
    private val televisionDevice by lazy { isAndroidTv(this) }
    private val displaySettings by lazy { getSharedPreferences("ocean_display", MODE_PRIVATE) }
    private var displayMode: DeviceDisplayMode? by mutableStateOf(null)
    private val suggestedMode: DeviceDisplayMode
        get()
            = when {
            televisionDevice -> DeviceDisplayMode.TV
            // A smallest width of 600 dp or more counts as a tablet. For example, 599 dp is a
            // phone.
            resources.configuration.smallestScreenWidthDp >= 600 -> DeviceDisplayMode.TABLET
            else -> DeviceDisplayMode.PHONE
        }
    /**
     * Layout follows the chosen mode, or the suggestion when none is stored. televisionDevice
     * instead reflects the hardware.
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
        // A stored "MOBILE" resolves to whatever this device suggests now. No stored value leaves
        // the mode null, so the mode picker is forced. An unrecognised name also yields null and
        // forces the picker again.
        displayMode = when (val stored = displaySettings.getString("mode", null)) {
            "MOBILE" -> suggestedMode
            null -> null
            else -> DeviceDisplayMode.entries.firstOrNull { it.name == stored }
        }
        applyOrientation()
        model = ViewModelProvider(this)[OceanModel::class.java]
        model.start(false)
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            var showWelcome by rememberSaveable { mutableStateOf(false) }
            var showDeviceMode by rememberSaveable { mutableStateOf(false) }
            // Each increment signals a new manual update request to AndroidAppUpdates.
            var updateCheck by rememberSaveable { mutableIntStateOf(0) }
            val managedAccount = !state.demo
            val activeMode = displayMode ?: suggestedMode
            // Demo sessions offer no manual update check.
            val updateIntent: (() -> Unit)? =
                if (managedAccount)
                    { { updateCheck++ } }
                else
                    null
            val accountActions = AccountActions(activeMode, updateIntent) { showDeviceMode = true }
            val needsMode = displayMode == null
            val catalog = state.catalog
            val adultUnlocked = state.adultUnlocked
            // True when at least one item is shown: any item once adult is unlocked, otherwise any
            // non-adult item.
            val hasChannelSelectorArt = remember(catalog, adultUnlocked) {
                catalog.items.any { adultUnlocked || !it.isAdult }
            }
            // Only phone or tablet layouts on the home shelf with no overlay and at least one
            // visible catalog item get dark bar icons.
            val useLightBars = !television &&
                    !needsMode &&
                    !showDeviceMode &&
                    !showWelcome &&
                    state.page == Page.Browser &&
                    state.shelf == Shelf.HOME &&
                    hasChannelSelectorArt
            // Dark bar icons only over the white home backdrop.
            SideEffect {
                val insets = WindowCompat.getInsetsController(window, window.decorView)
                insets.isAppearanceLightStatusBars = useLightBars
                insets.isAppearanceLightNavigationBars = useLightBars
            }
            val tabSaves = rememberSaveableStateHolder()
            OceanTheme(television) {
                // While the mode picker is forced (needsMode without showDeviceMode), back is not
                // intercepted and falls through to the system.
                BackHandler(enabled = showDeviceMode || !needsMode && (showWelcome || state.page != Page.Browser)) {
                    when {
                        showDeviceMode -> showDeviceMode = false
                        showWelcome -> showWelcome = false
                        // On Server or Login pages a back press during loading is swallowed and
                        // does nothing.
                        state.page !is Page.Server && state.page != Page.Login || !state.loading -> model.back()
                    }
                }
                if (needsMode || showDeviceMode) {
                    DeviceModeScreen(
                        mode = activeMode,
                        televisionLocked = televisionDevice,
                        onBack = { showDeviceMode = false }.takeIf { showDeviceMode },
                    ) {
                        displaySettings.edit().putString("mode", it.name).apply()
                        displayMode = it
                        applyOrientation()
                        showDeviceMode = false
                        // A mode chosen from the welcome flow also closes welcome and steps the
                        // model back.
                        if (showWelcome) {
                            showWelcome = false
                            model.back()
                        }
                    }
                } else if (showWelcome) {
                    OceanWelcomeScreen(
                        onTabletMode = { showDeviceMode = true },
                        onDismiss = { showWelcome = false },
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
                        televisionLayout = television,
                        serverMode = state.page == Page.Login,
                        actions = accountActions,
                    )
                } else {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .then(
                                if (useLightBars) {
                                    Modifier.background(Color.White)
                                } else {
                                    oceanBackground(Modifier)
                                },
                            ).systemBarsPadding()
                            .swipeToGoBack(
                                enabled = state.page != Page.Browser && (state.page !is Page.Server || !state.loading),
                                goBack = model::back,
                            ),
                    ) {
                        when (val page = state.page) {
                            Page.Browser, Page.Options, is Page.Details -> {
                                if (television) {
                                    when (page) {
                                        Page.Options ->
                                            Box(Modifier
                                                .widthIn(max = 640.dp)
                                                .fillMaxSize()
                                                .align(Alignment.Center),
                                            ) {
                                                OptionsScreen(state, model, resetWelcome = {showWelcome = true})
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
                                    // The browser stays composed under the panel on phones, so its
                                    // state survives opening options or details.
                                    tabSaves.SaveableStateProvider("catalog") {
                                        BrowserScreen(state, model, accountActions)
                                    }
                                    if (page == Page.Options) {
                                        OceanPanel(back = model::back) {
                                            OptionsScreen(state, model, resetWelcome = {showWelcome = true})
                                        }
                                    } else if (page is Page.Details) {
                                        OceanPanel(back = model::back) {
                                            DetailsScreen(page, model)
                                        }
                                    }
                                }
                            }

                            Page.Login -> { /* handled before the routed tree */
                            }
                            is Page.Server -> ServerScreen(page, state, model)
                            is Page.Player -> { /* handled by the fullscreen branch */
                            }
                        }
                    }
                }
                if (managedAccount) {
                    AndroidAppUpdates(
                        enabled = state.restored && (state.page == Page.Browser || state.page == Page.Login) && !showWelcome && !needsMode && !showDeviceMode,
                        requestedCheck = updateCheck,
                    )
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key events can arrive before onCreate assigns the lateinit model, and reading it then
        // would throw.
        if (television && this::model.isInitialized) {
            val play = model.state.value.page as? Page.Player
            // Up and down are consumed on both press and release while a player with more than one
            // channel is showing. Only a release that was not cancelled steps the channel, so each
            // press moves exactly one channel. Up steps by +1.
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
        // A rotation or other configuration change is not treated as leaving, so adult content
        // stays unlocked across it.
        if (!isChangingConfigurations) {
            model.lockAdult()
        }
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        val s = model.state.value
        val active = s.saved.active
        val now = SystemClock.elapsedRealtime()
        // Reloads at most once per 60 s, and only on an idle browser whose active account is
        // managed or has an iromanName. Because lastRoutingRefresh starts at 0, the first restart
        // qualifies once the device has been up a minute.
        if (s.page == Page.Browser &&
            !s.loading &&
            now - lastRoutingRefresh >= 60_000 &&
            active?.let { it.managed || it.iromanName != null } == true
        ) {
            lastRoutingRefresh = now
            model.reload()
        }
    }

    internal fun immersive(enabled: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (enabled) hide(WindowInsetsCompat.Type.systemBars()) else show(WindowInsetsCompat.Type.systemBars())
        }
        // Immersive playback forces landscape. Leaving it restores the mode-based orientation.
        applyOrientation(enabled)
    }

    private fun applyOrientation(forceLandscape: Boolean = false) {
        // Real TV devices never get an orientation forced.
        if (!televisionDevice) {
            val orientation =
                if (forceLandscape || displayMode == DeviceDisplayMode.TV)
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // Assigns only on change, skipping redundant orientation requests.
            if (requestedOrientation != orientation) requestedOrientation = orientation
        }
    }
}
