package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Shared by clip and border so the outline matches the clipped fill.
 */
private val homeTileShape = RoundedCornerShape(12.dp)
private val remoteFocus = Color(0xFF40F1F1)

@Composable
private fun Modifier.tvHomeTarget(
  fill: Color = Color.Transparent,
  semanticsActive: Boolean = false,
  action: () -> Unit,
): Modifier {
  // Remembered per call site, so each tile tracks its own focus and redraws its background and
  // border when focus changes.
  var focused by remember { mutableStateOf(false) }

  // onFocusChanged must come before clickable, because it reports focus from the focusable that
  // clickable adds further down the chain. Clip precedes background so the fill keeps the rounded
  // corners.
  return this
    .onFocusChanged { focused = it.isFocused }
    .clip(homeTileShape)
    .background(if (focused) Color(0xFF123C46) else fill)
    .border(
      width = if (focused) 2.dp else 1.dp,
      color = if (focused) remoteFocus else if (fill != Color.Transparent) border else Color.Transparent,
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
