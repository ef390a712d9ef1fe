package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

private val homeTileFill = Color(0xFF112939)

// Home carousel: live preview of the selected channel, its title and a play target.
// Left/right keys on the play target step between channels.
@Composable
private fun TvHomeCarousel(
    channels: List<Media>,
    height: Dp,
    compact: Boolean,
    selectedId: String,
    onSelect: (String) -> Unit,
    heroFocus: FocusRequester,
    homeFocus: FocusRequester,
    shortcutFocus: FocusRequester,
    play: (Media) -> Unit,
) {
    // Falls back to the first channel when selectedId is not in the list, so channels must not be
    // empty or the next line throws.
    val index = channels.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    val channel = channels[index]
    val multiple = channels.size > 1
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Selects the channel `direction` steps away from the current one, wrapping around.
    fun step(direction: Int) {
        // mod keeps the result non-negative: with 5 channels, index 0 and direction -1 give 4,
        // where % would give -1.
        onSelect(channels[(index + direction).mod(channels.size)].id)
    }

    // Keying on index restarts the 8-second countdown after every selection change, including
    // manual steps. repeatOnLifecycle cancels the timer when the screen leaves RESUMED and starts
    // a full 8 seconds again on return.
    LaunchedEffect(channels, index, lifecycle) {
        if (!multiple) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(8_000L)
            step(1)
        }
    }

    val shape = RoundedCornerShape(16.dp)
    val fill = Color(0xFF111426)

    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(fill)
            .border(1.dp, Accent.copy(alpha = 0.5f), shape)
    ) {
        // Keyed by id so a channel change creates a new preview instead of reusing the previous
        // one.
        key(channel.id) {
            TvLivePreview(
                channel,
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .fillMaxWidth(0.68f),
            )
        }

        // Solid fill up to 31% hides the preview's left edge, which starts at 32% of the width (1
        // - 0.68). The fade is transparent from 66% on, behind the text column that ends at 48%.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to fill,
                        0.31f to fill,
                        0.66f to Color.Transparent,
                    )
                )
        )

        Column(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(0.48f)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(9.dp).background(LiveRed, CircleShape))
                Text("LIVE", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            Text(
                channel.displayTitle,
                modifier = Modifier.semantics { heading() },
                fontSize = if (compact) 33.sp else 42.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (compact) 36.sp else 46.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )

            // Focus moves up to homeFocus and down to shortcutFocus. With a single channel, left
            // and right keys are not consumed and move focus normally.
            Row(
                Modifier
                    .focusRequester(heroFocus)
                    .focusProperties {
                        up = homeFocus
                        down = shortcutFocus
                    }
                    .onPreviewKeyEvent { event ->
                        if (!multiple) return@onPreviewKeyEvent false
                        val direction = when (event.key) {
                            Key.DirectionLeft -> -1
                            Key.DirectionRight -> 1
                            else -> return@onPreviewKeyEvent false
                        }
                        // Both key-down and key-up are consumed so focus never leaves sideways,
                        // but only key-up steps, giving one step per press even while the key
                        // repeats.
                        if (event.type == KeyEventType.KeyUp) {
                            step(direction)
                        }
                        true
                    }
                    .tvHomeTarget(homeTileFill) { play(channel) }
                    .padding(horizontal = 17.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconShape(Symbol.PLAY, Color.White, Modifier.size(19.dp))
                Text("Ver canal", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
