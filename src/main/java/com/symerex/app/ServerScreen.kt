/*
 * Shows the add or edit form for a provider server and keeps each field as Compose state seeded
 * from the page. On submit it hands the filled Source to the model. All state is remembered
 * against page, so opening another page reseeds it. While state.loading is set, every control is
 * disabled, back included.
 */
package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One shape shared by the three text fields.
 */
private val fieldShape = RoundedCornerShape(14.dp)

// Form for adding or editing a provider server; a directory server fills in its address.
@Composable
fun ServerScreen(page: Page.Server, state: OceanState, model: OceanModel) {
    // Non-null when an existing source is edited. Its fields seed the form, and it goes to connect
    // as the second argument.
    val editing = page.source
    var mode by remember(page) { mutableStateOf(editing?.mode ?: SourceMode.XTREAM) }
    // The edited source's address comes first, then the directory server's, else empty.
    var address by remember(page) { mutableStateOf(editing?.address ?: page.iroman?.address.orEmpty()) }
    var username by remember(page) { mutableStateOf(editing?.username.orEmpty()) }
    var password by remember(page) { mutableStateOf(editing?.password.orEmpty()) }
    // A copy of the edited source keeps its other fields, while a new entry starts from Source().
    // The address is trimmed and the password kept as typed. With a directory server,
    // page.iroman.link(entered) is what gets connected.
    val submit = {
        // An M3U list carries no account, so the Xtream fields are dropped.
        val entered = (editing ?: Source()).copy(
            mode = mode,
            address = address.trim(),
            username = if (mode == SourceMode.XTREAM) username.trim() else "",
            password = if (mode == SourceMode.XTREAM) password else "",
        )
        model.connect(page.iroman?.link(entered) ?: entered, editing)
    }
    // Scroll comes before padding, so the inset scrolls with the fields.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Inset),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionIcon("Volver", Symbol.BACK, model::back, enabled = !state.loading)
            // A directory server's name wins over the edit or add title.
            Text(
                page.iroman?.name ?: if (editing != null) "Editar servidor" else "Agregar servidor",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per SourceMode. A tap only changes the local mode, which relabels the
            // address field and shows or hides the account fields.
            SourceMode.entries.forEach { option ->
                FilterChip(
                    selected = mode == option,
                    onClick = { mode = option },
                    label = { Text(option.label) },
                    modifier = Modifier.tvFocusBorder(),
                    enabled = !state.loading,
                )
            }
        }
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = { Text(if (mode == SourceMode.XTREAM) "Servidor" else "URL de la lista M3U") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, autoCorrectEnabled = false),
            singleLine = true,
            shape = fieldShape,
        )
        // Hidden fields keep their text in state, so switching back to Xtream restores it; submit
        // drops it for M3U.
        if (mode == SourceMode.XTREAM) {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                label = { Text("Usuario") },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                singleLine = true,
                shape = fieldShape,
            )
            // The text is masked only on screen, and state holds it as typed.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                label = { Text("Contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = fieldShape,
            )
        }
        // Any error the model sets on state.editError shows above the button.
        state.editError?.let { Text(it, color = Warning) }
        // Its label reads Conectando… while loading, when it is also disabled.
        PrimaryAction(if (state.loading) "Conectando…" else "Guardar y conectar", Symbol.CHECK, submit, enabled = !state.loading)
    }
}
