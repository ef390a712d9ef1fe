package com.symerex.app

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

@Composable
private fun BottomNavigation(shelf: Shelf, onSelect: (Shelf) -> Unit) {
    // The gesture block below lives until shelf changes, so it reads the latest onSelect through
    // this state rather than a stale capture.
    val currentOnSelect by rememberUpdatedState(onSelect)
    val isHome = shelf == Shelf.HOME
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (isHome) Color.White else navigation.copy(alpha = .94f)),
    ) {
        HorizontalDivider(color = if (isHome) homeLine else border)
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(63.dp)
                .padding(horizontal = 5.dp, vertical = 4.dp)
                .pointerInput(shelf) {
                    // A horizontal swipe longer than 45dp switches to the neighbouring shelf
                    var dragged = 0f
                    // Keyed on shelf, so this restarts after every switch and shelf.ordinal is
                    // always the current tab. A leftward drag (negative total) moves to the next
                    // entry, a rightward one to the previous; getOrNull drops swipes past the
                    // first or last shelf.
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = {
                            if (abs(dragged) > 45.dp.toPx())
                                Shelf.entries.getOrNull(shelf.ordinal + if (dragged < 0) 1 else -1)?.let(currentOnSelect)
                        },
                        onHorizontalDrag = { _, amount -> dragged += amount },
                    )
                },
        ) {
            val gap = 4.dp
            // Each tab is an equal share of the width left after the gaps, e.g. 300dp with four
            // entries gives (300 - 3 * 4) / 4 = 72dp.
            val width = (maxWidth - gap * (Shelf.entries.size - 1)) / Shelf.entries.size
            // The highlight's x must match where the Row places the current tab, e.g. ordinal 2
            // gives (72 + 4) * 2 = 152dp.
            val moving = animateDpAsState((width + gap) * shelf.ordinal, label = "Pestaña activa")
            // Drawn before the Row so the highlight sits behind the tab content.
            Box(
                Modifier
                    .offset(moving.value)
                    .width(width)
                    .fillMaxHeight()
                    .background(activeTab, RoundedCornerShape(14.dp)),
            )
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                Shelf.entries.forEach { item ->
                    val current = item == shelf
                    // The current tab's content is white so it stands out against the active
                    // highlight.
                    val color = when {
                        current -> Color.White
                        isHome -> homeInk
                        else -> muted
                    }
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(role = Role.Tab) { onSelect(item) }
                            .semantics { selected = current },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Box(Modifier.size(46.dp, 27.dp), contentAlignment = Alignment.Center) {
                            // Shelves without a kind fall back to the home symbol for HOME and the
                            // profile symbol for any other.
                            IconShape(item.kind?.let(::symbol) ?: if (item == Shelf.HOME) Symbol.HOME else Symbol.PROFILE, color, Modifier.size(20.dp))
                        }
                        Text(item.title, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
