package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

private val tileShape = RoundedCornerShape(14.dp)

// On television, outlines the tile with a 2dp accent ring while it has focus.
@Composable
fun Modifier.tvFocusBorder(): Modifier {
    // Off television the modifier is returned unchanged, so no focus state is kept and no border
    // is drawn.
    if (!LocalTelevision.current) return this
    val focused = remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused.value = it.isFocused }
        .border(
            width = if (focused.value) 2.dp else 1.dp,
            color = if (focused.value) accent else border,
            shape = tileShape,
        )
}

@Composable
fun AccountLoginScreen(state: OceanState, model: OceanModel, television: Boolean, canGoBack: Boolean, actions: AccountActions) {
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val revealPassword = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val userFocus = remember { FocusRequester() }
    val passFocus = remember { FocusRequester() }
    val submitFocus = remember { FocusRequester() }
    // The username must contain a non-space character, but any non-empty password counts, even one
    // made only of spaces. Nothing can be submitted while loading.
    val canSubmit = !state.loading && user.value.isNotBlank() && pass.value.isNotEmpty()
    val submit = {
        if (canSubmit) {
            // Release the field and shut the keyboard before signing in.
            focusManager.clearFocus()
            keyboard?.hide()
            model.signIn(user.value, pass.value)
        } else if (television && !state.loading) {
            // On television, an incomplete submit moves focus to the first missing field, username
            // before password, and opens the keyboard there.
            if (user.value.isBlank()) userFocus.requestFocus() else passFocus.requestFocus()
            keyboard?.show()
        }
    }

    // On television, move focus to Submit whenever loading finishes.
    if (television) LaunchedEffect(state.loading) {
        // This effect also runs on first composition, so when not loading, Submit takes focus at
        // once.
        if (!state.loading) submitFocus.requestFocus()
    }

    val form: @Composable () -> Unit = {
        loginForm(
            state, userFocus, passFocus, television, submitFocus, submit, canSubmit,
            user, keyboard, pass, revealPassword, actions, model,
        )
    }
    // imePadding keeps the form above the on-screen keyboard.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(loginBackground).systemBarsPadding().imePadding()) {
        accountLogin(canGoBack, form, actions, model, state)
    }
}

private val loginBackground = Color(0xFF061426)
