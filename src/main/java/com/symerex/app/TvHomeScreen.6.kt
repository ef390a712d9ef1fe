package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Remembered so the same requester survives recomposition.
    val firstResultFocus = remember { FocusRequester() }
    if (searching) {
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .focusRequester(searchFocus)
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.DirectionCenter) {
                        // Center is consumed on both key down and key up so the field never acts
                        // on it; only the down event opens the software keyboard.
                        if (event.type == KeyEventType.KeyDown) softwareKeyboardController?.show()
                        true
                    } else {
                        // Other keys pass through so D-pad navigation can still leave the field.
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
        // Keyed on Unit, so focus is requested once each time the field enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { searchFocus.requestFocus() }
    } else {
        // A null shortcut shows an empty title.
        Text(shortcut?.title ?: "", fontSize = 25.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
    }
    if (entries.isEmpty()) {
        // With no grid to hold focus, focus goes back to home; keyed on shortcut so it runs again
        // each time the shortcut changes.
        if (!searching) LaunchedEffect(shortcut) { homeFocus.requestFocus() }
        Text(
            when {
                // A blank query gets a prompt instead of "Sin resultados"; this case is checked
                // before the favorites one.
                searching && query.isBlank() -> "Escribe un título o una categoría."
                shortcut == TvShortcut.FAVORITES -> "Sin favoritos"
                else -> "Sin resultados"
            },
            color = muted,
        )
        // Returning here keeps the grid, and its entries.first() call, from ever seeing an empty
        // list.
        return
    }
    // A new grid (and scroll position) for every search, shortcut or query change.
    key(searching, shortcut, query) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(174.dp),
            contentPadding = PaddingValues(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the first tile shows its episode count and carries firstResultFocus.
            val firstItemKey = entries.first().id
            items(
                items = entries,
                key = Media::id,
            ) { media ->
                TvHomeShowTile(
                    media = media,
                    state = state,
                    model = model,
                    showEpisodeCount = media.id == firstItemKey,
                    modifier = if (media.id == firstItemKey) Modifier.focusRequester(firstResultFocus) else Modifier,
                )
            }
        }
    }
}
