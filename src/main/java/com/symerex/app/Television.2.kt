package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.SoftwareKeyboardController

private val tileShape = RoundedCornerShape(14.dp)

// Content of the account login screen; the form state and focus requesters are owned by AccountLoginScreen.
@Composable
private fun accountLoginContent(
    state: OceanState,
    model: OceanModel,
    actions: AccountActions,
    tv: Boolean,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    passwordVisibleState: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    emailFocus: FocusRequester,
    passwordFocus: FocusRequester,
    loginFocus: FocusRequester,
    emailFilled: Boolean,
    onLogin: () -> Unit
) {
    // These delegates write straight into the caller's MutableState, so edits survive
    // recomposition of this content.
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
        // showKeyboardOnFocus is off on TV, so D-pad focus alone never raises the keyboard;
        // remoteInput shows it on center.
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
        // Go submits through the same onLogin as the button, so both paths share one entry point.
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
        // Error text appears only when editError is non-null, pushing the button down.
        state.editError?.let { Text(it, color = Warning) }
        // On TV the button stays enabled with an empty email (unless loading), so the password
        // field's down press can land on loginFocus. Off TV only emailFilled decides.
        val loginEnabled = emailFilled || (tv && !state.loading)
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
            // While loading, the spinner replaces the label inside the same button, keeping its
            // height from heightIn.
            if (state.loading) CircularProgressIndicator(Modifier.size(19.dp), color = Accent, strokeWidth = 2.dp)
            else Text("Iniciar sesión", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The update entry appears only when checkUpdates is provided.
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
    // onPreviewKeyEvent runs before the text field sees the key, so these keys never reach the
    // field's own cursor handling.
    return modifier.onPreviewKeyEvent { event ->
        if (!tv) return@onPreviewKeyEvent false
        val target = when (event.key) {
            Key.DirectionUp -> upFocus
            Key.DirectionDown -> downFocus
            else -> null
        }
        // Acting only on key down makes one press move focus once, even though the matching key up
        // is also consumed.
        if (event.type == KeyEventType.KeyDown) {
            if (target != null) {
                target.requestFocus()
            } else if (event.key == Key.DirectionCenter) {
                // With no keyboard controller, center does nothing but is still consumed.
                keyboard?.show()
            }
        }
        // Up/down with a neighbour and center are consumed on both key down and key up, so the
        // field's default focus search never moves focus a second time. Other keys, including up
        // on the email field (no upFocus), fall through to normal handling.
        target != null || event.key == Key.DirectionCenter
    }
}
