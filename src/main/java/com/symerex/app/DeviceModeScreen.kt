/*
 * Shows a full-screen chooser where the user picks one DeviceDisplayMode from all enum entries as
 * radio-style cards, then confirms it with the "Entrar" button. At 600dp or wider the cards sit
 * side by side with a narrow button below, and on narrower screens they stack in a column. The
 * selected mode is saved state keyed on `initial`, and `confirm` receives it. Each mode has its
 * own FocusRequester, shared with the button's requester, so that in the wide layout D-pad focus
 * moves between the cards and the button. When `remote` is true, focus starts on the card for
 * `initial`.
 */
package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The back button is drawn only when `cancel` is non-null, and `confirm` is called only from the
 * primary button.
 */
@Composable
fun DeviceModeScreen(
    initial: DeviceDisplayMode,
    remote: Boolean,
    cancel: (() -> Unit)?,
    confirm: (DeviceDisplayMode) -> Unit,
) {
    // Keying on `initial` resets the selection whenever the caller passes a different initial
    // mode. Otherwise the choice survives recomposition and saved-state restore.
    var selectedMode by rememberSaveable(initial) { mutableStateOf(initial) }
    // Built from `entries`, so this map holds a requester for every mode, and the `getValue`
    // lookups below cannot miss.
    val modeFocus = remember { DeviceDisplayMode.entries.associateWith { FocusRequester() } }
    val primaryAction = remember { FocusRequester() }
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .oceanBackground()
                .systemBarsPadding(),
    ) {
        // Compares the width left after system bar padding. For example, 600dp gives the wide row
        // layout and 411dp gives the stacked column.
        val wide = maxWidth >= 600.dp
        val horizontalPadding = if (wide) 40.dp else 22.dp
        val spacing = if (wide) 24.dp else 20.dp
        Column(
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 940.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = if (wide) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            OceanNetLogo(
                Modifier.size(if (wide) 152.dp else 116.dp, if (wide) 76.dp else 58.dp),
            )
            Text(
                text = "¿Dónde vas a usar Ocean TV?",
                modifier = Modifier.semantics { heading() },
                fontSize = if (wide) 38.sp else 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = if (wide) TextAlign.Center else TextAlign.Start,
                lineHeight = if (wide) 44.sp else 37.sp,
            )
            // Both layouts call this one lambda, so selection, focus requesters and the wide-only
            // down link stay the same whichever container holds the cards.
            val choice: @Composable (DeviceDisplayMode, Modifier) -> Unit = { mode, modifier ->
                val selected = selectedMode == mode
                DeviceModeChoice(
                    mode = mode,
                    selected = selected,
                    wide = wide,
                    modifier =
                        modifier
                            .focusRequester(modeFocus.getValue(mode))
                            .focusProperties {
                                // In the wide row, pressing down from any card jumps straight to
                                // the confirm button. The narrow column keeps the default vertical
                                // focus order.
                                if (wide) down = primaryAction
                            },
                    onSelect = { selectedMode = mode },
                )
            }
            if (wide) {
                Row(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card gets an equal weight, so with two entries each takes half of the
                    // row width minus the 18dp gap.
                    DeviceDisplayMode.entries.forEach { mode -> choice(mode, Modifier.weight(1f)) }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    DeviceDisplayMode.entries.forEach { mode -> choice(mode, Modifier.fillMaxWidth()) }
                }
            }
            // This flag drives the white border drawn on the button while it holds focus.
            var primaryFocused by remember { mutableStateOf(false) }
            val primaryShape = RoundedCornerShape(14.dp)
            Button(
                onClick = { confirm(selectedMode) },
                shape = primaryShape,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = background,
                    ),
                modifier =
                    Modifier
                        .widthIn(max = if (wide) 252.dp else 700.dp)
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .focusRequester(primaryAction)
                        .focusProperties {
                            // Pressing up from the button returns focus to the currently selected
                            // card, which is read when focus moves, not to the card last focused.
                            if (wide) up = modeFocus.getValue(selectedMode)
                        }
                        .onFocusChanged { primaryFocused = it.isFocused }
                        .border(
                            width = if (primaryFocused) 3.dp else 0.dp,
                            color = if (primaryFocused) Color.White else Color.Transparent,
                            shape = primaryShape,
                        ),
            ) {
                Text("Entrar", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // When `cancel` is null, no back button is composed at all.
            cancel?.let {
                TextButton(onClick = it, modifier = Modifier.tvFocusBorder()) {
                    Text("Volver", color = muted, fontSize = 15.sp)
                }
            }
        }
        // The effect runs after the first composition commits, so every card's `focusRequester` is
        // already attached when focus is requested. It targets the card for `initial`, not
        // `selectedMode`.
        if (remote) {
            LaunchedEffect(Unit) {
                modeFocus.getValue(initial).requestFocus()
            }
        }
    }
}

/**
 * Draws one selectable card for a mode. It shows the icon and title, with the layout depending on
 * `wide`, plus a check badge when the card is selected.
 */
@Composable
private fun DeviceModeChoice(
    mode: DeviceDisplayMode,
    selected: Boolean,
    wide: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
) {
    // This focus state is local to each card and only chooses the border style.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(20.dp)
    // Used both for the badge size and for the end padding of the narrow row. That padding is 25dp
    // + 5dp = 30dp, so the title never runs under the badge.
    val checkSize = 25.dp
    // The border follows a priority order. Focus gives 3dp cyan, which wins over selection at 2dp
    // accent, which wins over the default 1dp border. Clipping comes before the background so the
    // fill follows the rounded shape. Padding comes last, so the content is inset by 17dp while
    // the whole card stays clickable.
    Box(
        modifier =
            modifier
                .heightIn(min = if (wide) 160.dp else 87.dp)
                .onFocusChanged { focused = it.isFocused }
                .clip(shape)
                .background(if (selected) Color(0xFF173440) else panel.copy(alpha = 0.83f))
                .border(
                    width = if (focused) 3.dp else if (selected) 2.dp else 1.dp,
                    color = if (focused) Color(0xFF39F6EE) else if (selected) accent else border,
                    shape = shape,
                )
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = onSelect,
                )
                .padding(17.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The wide card centres a larger icon above the title. The narrow card places a smaller
        // icon beside the title, aligned to the start.
        if (wide) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconShape(mode.icon, Color.White, Modifier.size(62.dp))
                Text(
                    mode.title,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Row(
                modifier = Modifier.align(Alignment.CenterStart).padding(end = checkSize + 5.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconShape(mode.icon, Color.White, Modifier.size(41.dp))
                Text(
                    mode.title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The badge is composed only for the selected card. It sits at the top-end corner in the
        // wide layout and is vertically centred at the end in the narrow one.
        if (selected) {
            Box(
                modifier =
                    Modifier
                        .align(if (wide) Alignment.TopEnd else Alignment.CenterEnd)
                        .size(checkSize)
                        .background(accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The check is drawn in the background colour so it stands out against the
                // accent-filled circle.
                IconShape(Symbol.CHECK, background, Modifier.size(16.dp))
            }
        }
    }
}
