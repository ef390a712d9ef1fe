package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Inset = 20.dp
private val cardShape = RoundedCornerShape(14.dp)

/**
 * The gap is derived from the dot size, e.g. an 8.dp dot gives a 7.dp gap. With no dot, spacedBy
 * adds nothing, since there is one child.
 */
@Composable
private fun ShelfLabel(
    shelf: Shelf,
    size: TextUnit,
    weight: FontWeight,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    dot: Dp
) = Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(dot - 1.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // Live shelves get a red dot in front of the title
    if (shelf == Shelf.LIVE) {
        Box(modifier = Modifier.size(dot).background(liveRed, CircleShape))
    }
    // On live shelves, liveRed overrides the color argument.
    Text(
        text = shelf.title,
        color = if (shelf == Shelf.LIVE) liveRed else color,
        fontSize = size,
        fontWeight = weight,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun PrimaryAction(
    text: String,
    symbol: Symbol,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // Icon and label share this color so both dim together when disabled.
    val contentColor = if (enabled) background else muted
    // When disabled, the gradient replaces the accent fill and clickable ignores taps, so onClick
    // never runs.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(cardShape)
            .background(if (enabled) accentFill else Brush.linearGradient(listOf(panel, navigation)))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconShape(symbol = symbol, color = contentColor, modifier = Modifier.size(18.dp))
        Text(
            modifier = Modifier.padding(start = 9.dp),
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * light switches both the message and button colors together.
 */
@Composable
private fun Notice(message: String, loading: Boolean, retry: () -> Unit, light: Boolean = false) =
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Inset),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the message all width left after the button, keeping the button at the
        // end.
        Text(
            modifier = Modifier.weight(1f),
            text = message,
            color = if (light) homeInk else warning,
            fontSize = 13.sp
        )
        // Retry is disabled while loading, so taps can't start another attempt before the current
        // one ends.
        TextButton(onClick = retry, enabled = !loading) {
            Text("Reintentar", color = if (light) activeTab else accent)
        }
    }
