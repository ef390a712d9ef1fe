/*
 * Builds the Compose screens for account sign-in and for a television catalog browser, along with
 * the row, chip and tile pieces they share. AccountLoginScreen owns the typed text, the
 * password-reveal flag and three focus requesters. It passes them to loginForm, then lays that
 * form beside or below the artwork depending on the space available. TvBrowserScreen narrows the
 * catalog by shelf and then by chosen category, and for movies and series it picks a carousel. It
 * keeps the category and filter flag itself and hands them to the chip row and the grid as
 * TvBrowserValue wrappers, so writes made there land back in the screen's own state. On
 * television, D-pad moves go through onPreviewKeyEvent handlers and focusProperties, and
 * tvFocusBorder draws the focus ring.
 */
package com.symerex.app

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One shape for clips, borders and text fields, so the focus ring drawn by tvFocusBorder follows
 * the same rounded corners as the tile it surrounds.
 */
private val tileShape = RoundedCornerShape(14.dp)

// On television, outlines the tile with a 2dp accent ring while it has focus.
@Composable
fun Modifier.tvFocusBorder(): Modifier {
    // Off television the modifier is returned untouched, so phones and tablets get neither the 1dp
    // outline nor the focus ring.
    if (!LocalTelevision.current) return this
    // onFocusChanged reports the focus state of the focusable that follows it in the chain, so
    // callers put this modifier before clickable; unfocused tiles keep a 1dp outline in the plain
    // border colour.
    val focused = remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused.value = it.isFocused }
        .border(
            width = if (focused.value) 2.dp else 1.dp,
            color = if (focused.value) accent else border,
            shape = tileShape,
        )
}

// The same ring for a modifier handed in as argument.
@Composable
@JvmName("tvFocusBorderOf")
fun tvFocusBorder(modifier: Modifier): Modifier = modifier.tvFocusBorder()

/**
 * Owns all login form state and focus requesters; loginForm only reads and writes them, and
 * accountLogin only decides where the form goes.
 */
@Composable
fun AccountLoginScreen(state: OceanState, model: OceanModel, television: Boolean, canGoBack: Boolean, actions: AccountActions) {
    // Plain remember: the typed values last only while this screen stays in composition.
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val revealPassword = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val userFocus = remember { FocusRequester() }
    val passFocus = remember { FocusRequester() }
    val submitFocus = remember { FocusRequester() }
    // Email must hold a non-space character, but any password character counts: email " " blocks
    // submit, while password " " allows it; nothing can be submitted while loading.
    val canSubmit = !state.loading && user.value.isNotBlank() && pass.value.isNotEmpty()
    // Shared by the Go key on the password field and by the sign-in button, so both paths get the
    // same checks.
    val submit = {
        if (canSubmit) {
            // Release the field and shut the keyboard before signing in.
            focusManager.clearFocus()
            // The keyboard controller can be null, so hiding it is skipped when none is available.
            keyboard?.hide()
            model.signIn(user.value, pass.value)
        } else if (television && !state.loading) {
            // A blank email wins: with both fields empty, focus goes to the email field first, and
            // only a filled email with an empty password sends focus to the password field.
            if (user.value.isBlank()) userFocus.requestFocus() else passFocus.requestFocus()
            keyboard?.show()
        }
    }

    // On television, move focus to Submit whenever loading finishes.
    if (television) LaunchedEffect(state.loading) {
        // The effect also runs on first composition, so a TV user entering the screen with loading
        // false starts on the sign-in button.
        if (!state.loading) submitFocus.requestFocus()
    }

    // Wrapping the form in a lambda lets accountLogin place it in either layout branch without
    // knowing any of its thirteen arguments.
    val form: @Composable () -> Unit = {
        loginForm(
            state, userFocus, passFocus, television, submitFocus, submit, canSubmit,
            user, keyboard, pass, revealPassword, actions, model,
        )
    }
    // Background is applied before the system-bar and IME padding, so the colour fills behind the
    // bars and keyboard while the content constraints shrink.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(loginBackground).systemBarsPadding().imePadding()) {
        accountLogin(canGoBack, form, actions, model, state)
    }
}

/**
 * Also the end colour of the gradient in LoginArtwork, so the artwork's lower edge fades into the
 * page.
 */
private val loginBackground = Color(0xFF061426)

// Content of the account login screen; the form state and focus requesters are owned by AccountLoginScreen.
@Composable
private fun loginForm(
    state: OceanState,
    emailFocus: FocusRequester,
    passwordFocus: FocusRequester,
    tv: Boolean,
    loginFocus: FocusRequester,
    onLogin: () -> Unit,
    formComplete: Boolean,
    emailState: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    passwordState: MutableState<String>,
    passwordVisibleState: MutableState<Boolean>,
    actions: AccountActions,
    model: OceanModel
) {
    // Property delegates write straight into the MutableState objects owned by AccountLoginScreen,
    // so canSubmit there is recomputed on each keystroke.
    var emailValue by emailState
    var passwordValue by passwordState
    var passwordVisible by passwordVisibleState

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OceanNetLogo(Modifier.size(173.dp, 68.dp))
            IconShape(Symbol.TV, Accent, Modifier.size(42.dp))
        }
        // With no up neighbour, an up press is not consumed by remoteInput and falls to default
        // focus search; Next moves to the password field.
        OutlinedTextField(
            value = emailValue,
            onValueChange = { emailValue = it },
            modifier = remoteInput(
                modifier = Modifier.fillMaxWidth().focusRequester(emailFocus),
                tv = tv,
                keyboard = keyboard,
                upFocus = null,
                downFocus = passwordFocus
            ),
            enabled = !state.loading,
            label = { Text("Email") },
            leadingIcon = { Text("☎", color = Accent, fontWeight = FontWeight.Bold) },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                imeAction = ImeAction.Next,
                showKeyboardOnFocus = !tv
            ),
            keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
            singleLine = true,
            shape = tileShape
        )
        // Up returns to email and down reaches the sign-in button; the Go key runs the same submit
        // lambda, so an incomplete form is not sent.
        OutlinedTextField(
            value = passwordValue,
            onValueChange = { passwordValue = it },
            modifier = remoteInput(
                modifier = Modifier.fillMaxWidth().focusRequester(passwordFocus),
                tv = tv,
                keyboard = keyboard,
                upFocus = emailFocus,
                downFocus = loginFocus
            ),
            enabled = !state.loading,
            label = { Text("Contraseña") },
            leadingIcon = { Text("🔒", fontWeight = FontWeight.Bold) },
            trailingIcon = {
                ActionIcon(
                    if (passwordVisible) "Ocultar contraseña" else "Mostrar contraseña",
                    if (passwordVisible) Symbol.EYE_OFF else Symbol.EYE,
                    { passwordVisible = !passwordVisible },
                    background = Color.Transparent
                )
            },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Go,
                showKeyboardOnFocus = !tv
            ),
            keyboardActions = KeyboardActions(onGo = { onLogin() }),
            singleLine = true,
            shape = tileShape
        )
        // Any edit error is shown between the password field and the button.
        state.editError?.let { Text(it, color = Warning) }
        // On TV the button stays enabled with an empty email (unless loading), so the password
        // field's down press can land on loginFocus. Off TV only formComplete decides.
        val loginEnabled = formComplete || (tv && !state.loading)
        // On TV an incomplete form can still be pressed, and submit then sends focus back to the
        // first missing field instead of signing in.
        Button(
            onClick = onLogin,
            modifier = tvFocusBorder(Modifier.fillMaxWidth().heightIn(min = 51.dp).focusRequester(loginFocus)),
            enabled = loginEnabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Accent,
                contentColor = Background,
                disabledContainerColor = Accent.copy(alpha = 0.24f),
                disabledContentColor = Color.White.copy(alpha = 0.62f)
            )
        ) {
            // While loading, formComplete is false and so is the TV term, so the spinner always
            // appears on a disabled button.
            if (state.loading) CircularProgressIndicator(Modifier.size(19.dp), color = Accent, strokeWidth = 2.dp)
            else Text("Iniciar sesión", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The update check is optional; when checkUpdates is null, no button is shown for it.
            actions.checkUpdates?.let {
                TextButton(onClick = it, modifier = tvFocusBorder(Modifier), enabled = !state.loading) { Text("Revisar actualizaciones", color = Muted) }
            }
            TextButton(onClick = actions.chooseMode, modifier = tvFocusBorder(Modifier), enabled = !state.loading) { Text("Elegir plataforma", color = Muted) }
            TextButton(onClick = model::edit, modifier = tvFocusBorder(Modifier), enabled = !state.loading) { Text("Configuración", color = Muted) }
        }
    }
}

// On TV, D-pad up/down moves focus to the given neighbours and center shows the soft keyboard.
private fun remoteInput(
    modifier: Modifier,
    tv: Boolean,
    keyboard: SoftwareKeyboardController?,
    upFocus: FocusRequester?,
    downFocus: FocusRequester?
): Modifier {
    // Trace on the email field: Down has target passwordFocus, so focus moves on KeyDown and true
    // is returned. The matching KeyUp also returns true, so the field never sees either half of
    // the press. Up has no target there, so false lets it through. Off TV every key passes
    // through.
    return modifier.onPreviewKeyEvent { event ->
        if (!tv) return@onPreviewKeyEvent false
        // The target is worked out for every event type; only the action below is limited to
        // key-down.
        val target = when (event.key) {
            Key.DirectionUp -> upFocus
            Key.DirectionDown -> downFocus
            else -> null
        }
        // Acting only on KeyDown means one press moves focus or shows the keyboard once, not
        // twice.
        if (event.type == KeyEventType.KeyDown) {
            if (target != null) {
                target.requestFocus()
            } else if (event.key == Key.DirectionCenter) {
                keyboard?.show()
            }
        }
        // The center key is consumed even with no keyboard controller, so the field never receives
        // it.
        target != null || event.key == Key.DirectionCenter
    }
}

// Account login screen layout: the artwork and the content slot side by side
// on wide screens, stacked otherwise, with an optional back action on top.
@Composable
private fun BoxWithConstraintsScope.accountLogin(
    showBack: Boolean,
    content: @Composable () -> Unit,
    actions: AccountActions,
    model: OceanModel,
    state: OceanState
) {
    // These constraints are measured after the system-bar and IME padding. Example: 960×540dp
    // splits because 960 ≥ 621, while 800×800dp stacks because 800 < 920. An opening keyboard
    // lowers maxHeight and can switch a wide screen to the split layout.
    val split = maxWidth >= 640.dp && maxWidth >= maxHeight * 1.15f
    // Used only in the stacked layout. 39% of the height clamped to 145–380dp: 600dp gives 234dp,
    // 300dp gives 145dp and 1200dp gives 380dp.
    val artworkHeight = (maxHeight * 0.39f)
        .coerceIn(145.dp, 380.dp)
    if (split) {
        // Example at the 1080dp cap: 72dp of horizontal padding leaves 1008dp and the 36dp gap
        // leaves 972dp. The 1.22:1 weights give about 534dp of artwork and 438dp of form, and the
        // artwork is then about 407dp tall from its aspect ratio.
        Row(
            modifier = Modifier
                .widthIn(max = 1080.dp)
                .fillMaxWidth()
                .align(Alignment.Center)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 36.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LoginArtwork(
                Modifier
                    .weight(1.22f)
                    .aspectRatio(1.312789f)
                    .clip(tileShape)
            )
            Box(modifier = Modifier.weight(1f)) {
                content()
            }
        }
    } else {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoginArtwork(
                Modifier
                    .widthIn(max = 790.dp)
                    .fillMaxWidth()
                    .height(artworkHeight)
            )
            // The form column is capped at 500dp in tablet mode and at 435dp otherwise, while the
            // artwork above it may reach 790dp.
            Box(
                modifier = Modifier
                    .widthIn(max = if (actions.mode == DeviceDisplayMode.TABLET) 500.dp else 435.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 23.dp, vertical = 8.dp)
            ) {
                content()
            }
        }
    }
    // Drawn after the content in the same Box, so the back button sits above the artwork in the
    // top-start corner.
    if (showBack) {
        Box(Modifier.align(Alignment.TopStart).padding(14.dp)) {
            // Remembered per model so the button receives the same function reference across
            // recompositions.
            val onBack = remember(model) { model::back }
            ActionIcon(label = "Volver", symbol = Symbol.BACK, enabled = !state.loading, onClick = onBack)
        }
    }
}

@Composable
private fun LoginArtwork(modifier: Modifier) {
    // The image is cropped to fill the box and is marked decorative for accessibility with a null
    // description.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.ocean_login_art),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        // Transparent over the top 64% of the box, then blending to loginBackground at the bottom
        // edge.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.64f to Color.Transparent,
                        1f to loginBackground
                    )
                )
        )
    }
}

/**
 * Lists the profile actions: updates only when checkUpdates is set, the device type with the
 * current mode's title, and sign-out only when a profile is active. Only sign-out is disabled
 * during loading, and it removes that active profile through the model.
 */
@Composable
fun ProfileActions(
    state: OceanState,
    model: OceanModel,
    actions: AccountActions,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        actions.checkUpdates?.let { ProfileAction("Actualizaciones", Symbol.RELOAD, action = it) }
        ProfileAction(
            "Tipo de dispositivo",
            actions.mode.icon,
            action = actions.chooseMode,
            detail = actions.mode.title
        )
        state.saved.active?.let { profile ->
            ProfileAction(
                "Cerrar sesión",
                Symbol.SIGN_OUT,
                action = { model.remove(profile) },
                tint = warning,
                enabled = !state.loading
            )
        }
    }
}

@Composable
private fun ProfileAction(
    title: String,
    icon: Symbol,
    action: () -> Unit,
    detail: String? = null,
    tint: Color = Color.White,
    enabled: Boolean = true
) {
    // Clip comes before background and the focus ring, and tvFocusBorder comes before clickable so
    // it observes the row's focus.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(tileShape)
            .background(panel)
            .tvFocusBorder()
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        IconShape(icon, tint, Modifier.size(22.dp))
        Text(title, modifier = Modifier.weight(1f), color = tint, fontWeight = FontWeight.SemiBold)
        detail?.let { Text(it, color = accent, fontSize = 13.sp) }
        // The back symbol turned 180° serves as the forward chevron at the row's end.
        IconShape(Symbol.BACK, muted, Modifier.size(15.dp).rotate(180f))
    }
}

// Browser for the selected shelf: the navigation row, the category row and the media grid.
@Composable
fun TvBrowserScreen(
    state: OceanState,
    model: OceanModel,
    actions: AccountActions,
) {
    // The home shelf is handed entirely to TvHomeScreen, returning before any of the state below
    // is created.
    if (state.shelf == Shelf.HOME) {
        TvHomeScreen(state = state, model = model)
        return
    }
    val firstNav = remember { FocusRequester() }
    val categoryFirst = remember { FocusRequester() }
    // Recomputed only when the catalog or the adult-unlock flag changes.
    val items = remember(state.catalog, state.adultUnlocked) { state.visibleItems }
    val shelfKind = state.shelf.kind
    // Shelves with a kind keep the items of that kind. A shelf without a kind keeps items only on
    // FAVORITES, matching each item's hashed media key against the favorites set. Any other
    // kindless shelf yields an empty list.
    val sourceItems = remember(items, state.shelf, state.favorites, state.saved.active) {
        items.filter { media ->
            if (shelfKind != null) {
                media.kind == shelfKind
            } else {
                state.shelf == Shelf.FAVORITES && state.favorites.isNotEmpty() &&
                    state.favorites.contains(sha256(state.mediaKey(media)))
            }
        }
    }
    // Reset to null, meaning all categories, whenever the shelf or the active profile changes.
    var selection by remember(state.shelf, state.saved.activeId) { mutableStateOf<String?>(null) }
    // Distinct and sorted ignoring case, for example "drama", "Acción", "comedia" becomes
    // "Acción", "comedia", "drama". Because of distinct, each chip key is unique.
    val categories = remember(sourceItems) {
        sourceItems.map(Media::category).distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
    val featured = state.catalog.featured
    val visibleItems = remember(sourceItems, selection, shelfKind, featured) {
        val filtered = sourceItems.filter { selection == null || it.category == selection }
        if (shelfKind == MediaKind.LIVE) {
            // Featured live channels first, then the rest, without duplicates.
            val liveItems = filtered.filter { it.playback != null }
            val configured = FeaturedMedia.configured(
                liveItems, featured?.titles(MediaKind.LIVE).orEmpty(),
            )
            (configured.ifEmpty { FeaturedMedia.live(filtered) } + filtered)
                .distinctBy(Media::id)
        } else {
            filtered
        }
    }
    // A carousel exists only on movie and series shelves and uses only openable items. Without a
    // category it prefers configured titles and falls back to recent items; with a category it
    // uses onDemandCategory.
    val carousel = remember(visibleItems, selection, shelfKind, featured) {
        if (shelfKind != MediaKind.MOVIE && shelfKind != MediaKind.SERIES) return@remember emptyList()
        val openable = visibleItems.filter(Media::canOpen)
        val titles = shelfKind?.let { kind -> featured?.titles(kind) }.orEmpty()
        if (selection == null) {
            FeaturedMedia.configured(openable, titles).ifEmpty { FeaturedMedia.recent(openable) }
        } else {
            FeaturedMedia.onDemandCategory(openable, titles)
        }
    }
    // Keyed by shelf, so each shelf gets a fresh grid state that starts at the top.
    val gridState: LazyGridState = key(state.shelf) { rememberLazyGridState() }
    val scope = rememberCoroutineScope()
    // Below 825dp of screen width the navigation buttons get the compact form.
    val compact = LocalConfiguration.current.screenWidthDp < 825
    // Reset per shelf; selectCategory sets it true only when a real category is chosen on a movie
    // or series shelf.
    var filtersOpen by remember(state.shelf) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 42.dp, vertical = 25.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OceanNetLogo()
            Spacer(Modifier.weight(1f))
            Shelf.entries.forEach { shelf ->
                val selected = shelf == state.shelf
                var navigationModifier: Modifier = Modifier
                if (selected) navigationModifier = navigationModifier.focusRequester(firstNav)
                if (selected && categories.size > 1) {
                    navigationModifier = navigationModifier.focusProperties { down = categoryFirst }
                }
                TvHomeNav(shelf.title, compact, selected, tvNavigationIcon(shelf), navigationModifier) {
                    model.selectShelf(shelf)
                }
            }
            TvHomeNav("Opciones", compact, false, Symbol.SETTINGS, action = model::options)
        }

        // The heading shows the shelf title whenever a carousel exists; otherwise it shows the
        // chosen category. It is red only on the live shelf with no category chosen.
        Text(
            if (carousel.isNotEmpty()) state.shelf.title
            else selection ?: state.shelf.title,
            Modifier.semantics { heading() },
            if (state.shelf == Shelf.LIVE && selection == null) liveRed else Color.White,
            fontSize = 31.sp,
            fontWeight = FontWeight.Bold,
        )
        // The favorites shelf also hosts the profile actions above its own "Favoritos" subheading.
        if (state.shelf == Shelf.FAVORITES) {
            ProfileActions(
                state = state,
                model = model,
                actions = actions,
                modifier = Modifier.widthIn(max = 530.dp),
            )
            Text(
                "Favoritos",
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // With zero or one category no chip row is drawn, since filtering would change nothing.
        if (categories.size > 1) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                tvBrowserLazyRowItems(
                    categories = categories,
                    categoryFirst = categoryFirst,
                    filtersOpen = filtersOpen,
                    selection = selection,
                    shelfKind = shelfKind,
                    scope = scope,
                    gridState = gridState,
                    items = this@LazyRow,
                    onSelectionChange = { selection = it },
                    onFiltersOpenChange = { filtersOpen = it },
                )
            }

        }

        // A notice from state takes priority over the loading and empty messages. Reload is
        // offered only with an active profile and when not loading.
        if (visibleItems.isEmpty()) {
            Text(
                state.notice ?: if (state.loading) "Cargando catálogo…" else "Sin contenido",
                color = muted,
                fontSize = 17.sp,
            )
            if (state.saved.active != null && !state.loading) {
                TvChoice("Recargar catálogo", selected = false, onClick = model::reload)
            }
        } else {
            // As many 190dp-minimum columns as fit, and weight(1f) gives the grid all remaining
            // height in the column.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(190.dp),
                modifier = Modifier.weight(1f),
                state = gridState,
                contentPadding = PaddingValues(bottom = 11.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                tvBrowserGridItems(
                    carousel = carousel,
                    visibleItems = visibleItems,
                    shelfKind = shelfKind,
                    state = state,
                    model = model,
                    filtersOpen = filtersOpen,
                    selection = selection,
                    onFiltersOpenChange = { filtersOpen = it },
                    onSelectionChange = { selection = it },
                    items = this@LazyVerticalGrid,
                )
            }

        }
    }
    // Keyed on Unit, so it runs once each time this screen enters composition, putting focus on
    // the selected shelf's button.
    LaunchedEffect(Unit) { firstNav.requestFocus() }
}

private fun selectCategory(
    kind: MediaKind?,
    scope: CoroutineScope,
    gridState: LazyGridState,
    selectedCategory: MutableState<String?>,
    filterVisible: MutableState<Boolean>,
    category: String?
) {
    if (category == selectedCategory.value) return
    // With a TvBrowserValue this only forwards to the screen's setter; reading value again still
    // returns the old captured value until recomposition.
    selectedCategory.value = category
    filterVisible.value = category != null && (kind == MediaKind.MOVIE || kind == MediaKind.SERIES)
    // scrollToItem suspends, so it runs in the screen's coroutine scope rather than in the click
    // handler.
    scope.launch { gridState.scrollToItem(index = 0) }
}

private fun LazyListScope.categoryRow(
    kind: MediaKind?,
    categories: List<String>,
    selectedCategory: MutableState<String?>,
    filterVisible: MutableState<Boolean>,
    gridState: LazyGridState,
    scope: CoroutineScope,
    allFirstRequester: FocusRequester
) {
    item {
        TvChoice(
            text = "Todos",
            selected = selectedCategory.value == null,
            modifier = Modifier.focusRequester(allFirstRequester),
            onClick = {
                selectCategory(kind, scope, gridState, selectedCategory, filterVisible, null)
            }
        )
    }
    // Keyed by the category text, which must be unique in a lazy row; the distinct() call in
    // TvBrowserScreen guarantees that.
    items(categories, key = { it }) { category ->
        TvChoice(
            text = category,
            selected = selectedCategory.value == category,
            onClick = {
                selectCategory(kind, scope, gridState, selectedCategory, filterVisible, category)
            }
        )
    }
}

private fun androidx.compose.foundation.lazy.grid.LazyGridScope.vodGrid(
    visible: List<Media>,
    gridItems: List<Media>,
    kind: MediaKind?,
    settings: OceanState,
    model: OceanModel,
    filterVisible: MutableState<Boolean>,
    selectedCategory: MutableState<String?>
) {
    if (visible.isNotEmpty()) {
        // Spans the full grid width and sits above the cards; its string key must not equal any
        // media id in the grid.
        item(key = "vod-carousel", span = { GridItemSpan(maxLineSpan) }) {
            // A chosen category titles the carousel; otherwise the title follows the kind, with
            // every non-movie kind labelled as series.
            val title = selectedCategory.value
                ?: if (kind == MediaKind.MOVIE) "Películas destacadas" else "Series destacadas"
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 21.sp,
                    modifier = Modifier.semantics { heading() }
                )
                val selectedKey = selectedCategory.value
                // Keyed by kind and category, so changing either rebuilds the row and its
                // requester, and the row starts again from its first cover.
                key(kind, selectedKey) {
                    val coverFirstRequester = remember { FocusRequester() }
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        itemsIndexed(visible, key = { _, media -> media.id }) { index, item ->
                            CoverCard(
                                item = item,
                                onClick = { model.open(item) },
                                modifier = Modifier
                                    .width(130.dp)
                                    .focusProperties {
                                        // El foco lateral no sale de la fila.
                                        right = FocusRequester.Cancel
                                        left = FocusRequester.Cancel
                                    }
                                    .then(
                                        if (index == 0)
                                            Modifier.focusRequester(coverFirstRequester)
                                        else Modifier
                                    )
                            )
                        }
                    }
                }
            }
        }
    }

    // Keyed by media id, so ids must be unique within the grid.
    items(gridItems, key = { it.id }) { item ->
        CoverCard(
            item = item,
            onClick = { model.open(item) }
        )
    }
}

// TvBrowserScreen keeps the chosen category and the filter flag itself and hands each over as a
// value with its setter; the chip row and the grid read and write them through this state.
private class TvBrowserValue<T>(private val current: T, private val change: (T) -> Unit) : MutableState<T> {
    /**
     * Reads return the value captured when the wrapper was built; writes only call the setter. A
     * new wrapper is built on each recomposition and then carries the updated value.
     */
    override var value: T
        get() = current
        set(next) = change(next)
    /**
     * component1 and component2 allow destructuring as value and setter, in the same way as a
     * Compose MutableState.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = change
}

// The category chips of TvBrowserScreen.
internal fun tvBrowserLazyRowItems(
    categories: List<String>,
    categoryFirst: FocusRequester,
    filtersOpen: Boolean,
    selection: String?,
    shelfKind: MediaKind?,
    scope: CoroutineScope,
    gridState: LazyGridState,
    items: LazyListScope,
    onSelectionChange: (String?) -> Unit,
    onFiltersOpenChange: (Boolean) -> Unit,
) = items.categoryRow(
    shelfKind, categories, TvBrowserValue(selection, onSelectionChange),
    TvBrowserValue(filtersOpen, onFiltersOpenChange), gridState, scope, categoryFirst,
)

// The carousel row and the media grid of TvBrowserScreen.
internal fun tvBrowserGridItems(
    carousel: List<Media>,
    visibleItems: List<Media>,
    shelfKind: MediaKind?,
    state: OceanState,
    model: OceanModel,
    filtersOpen: Boolean,
    selection: String?,
    onFiltersOpenChange: (Boolean) -> Unit,
    onSelectionChange: (String?) -> Unit,
    items: androidx.compose.foundation.lazy.grid.LazyGridScope,
) = items.vodGrid(
    carousel, visibleItems, shelfKind, state, model,
    TvBrowserValue(filtersOpen, onFiltersOpenChange), TvBrowserValue(selection, onSelectionChange),
)

@Composable
fun TvMediaTile(
    item: Media,
    state: OceanState,
    model: OceanModel,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    showFavorite: Boolean = true,
    channels: List<Media>? = null,
) {
    // Clip and panel background are applied to the outer box, so both the tile and the favourite
    // button sit on the rounded panel.
    Box(modifier.clip(tileShape).background(Panel)) {
        val focusModifier = if (focusRequester != null) {
            Modifier.focusRequester(focusRequester)
        } else {
            Modifier
        }
        // Items that cannot open get a tile that is not clickable, while the favourite button
        // stays active.
        val play = item.canOpen
        // Remembered per model, item and channel list, so the click handler keeps its identity
        // until one of them changes.
        val open = remember(model, item, channels) {
            { model.open(item, true, channels) }
        }
        // The optional requester comes before the ring and clickable, so focusing it focuses the
        // clickable column.
        Column(
            Modifier
                .fillMaxWidth()
                .then(focusModifier)
                .tvFocusBorder()
                .clickable(
                    enabled = play,
                    role = Role.Button,
                    onClick = open,
                ),
        ) {
            Artwork(
                item = item,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(if (item.kind == MediaKind.LIVE) 16f / 9f else 4f / 3f),
                fill = item.kind != MediaKind.LIVE,
            )
            Text(
                item.displayTitle,
                Modifier
                    .padding(11.dp)
                    // Leaves room for the favourite button in the corner.
                    .padding(end = if (showFavorite) 35.dp else 0.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
        }
        if (showFavorite) {
            // Uses the same hashed media key as the favorites shelf filter in TvBrowserScreen, so
            // the star matches what that shelf lists.
            val favorite = sha256(state.mediaKey(item)) in state.favorites
            ActionIcon(
                if (favorite) "Quitar de favoritos" else "Añadir a favoritos",
                if (favorite) Symbol.STAR_FILL else Symbol.STAR,
                { model.favorite(item) },
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

@Composable
internal fun TvChoice(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A selected chip gets an 18% accent background and accent text; text stays on one line and is
    // cut with an ellipsis.
    Box(
        modifier
            .clip(tileShape)
            .background(if (selected) Accent.copy(.18f) else Panel)
            .tvFocusBorder()
            .clickable(
                role = Role.Button,
                onClick = { onClick() },
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            text,
            color = if (selected) Accent else Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Small helpers that write a value into a Compose state holder
// for the account login and TV browser screens.

private fun setAccountLoginField(state: MutableState<String>, s: String) { state.value = s }
private fun setAccountLoginSecondField(state: MutableState<String>, s: String) { state.value = s }
/**
 * Each helper makes a single write; any recomposition comes from the state holder that was passed
 * in.
 */
private fun setBrowserSearchText(state: MutableState<String>, s: String) { state.value = s }

// The same kind of helpers for the category state of the TV browser's chip and card lambdas.
internal fun tvBrowserCategory(state: MutableState<String>) = state.value
internal fun tvBrowserFocusCategory(state: MutableState<Boolean>) = state.value
/**
 * Writes the flag directly; reading goes through tvBrowserFocusCategory.
 */
internal fun tvBrowserSetFocusCategory(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Selects a category chip: the grid returns to its top and its first card takes focus again.
internal fun tvBrowserSelectCategory(
    kind: MediaKind,
    scope: CoroutineScope,
    category: MutableState<String>,
    focusCategory: MutableState<Boolean>,
    grid: LazyGridState,
    label: String,
) {
    // Same rule as selectCategory: an unchanged label returns before any write or scroll.
    if (label == category.value) return
    category.value = label
    // Unlike selectCategory, the flag is set true for every new label, whatever the kind.
    focusCategory.value = true
    scope.launch { grid.scrollToItem(index = 0) }
}
