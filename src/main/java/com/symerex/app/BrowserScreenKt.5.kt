package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Live banner: plays the stream when playing, otherwise shows its artwork, with mute and fullscreen controls.
@Composable
private fun LiveHero(
    item: Media,
    modifier: Modifier,
    playing: Boolean,
    muted: Boolean,
    toggleMute: () -> Unit,
    expand: () -> Unit,
) {
    // One shape serves both clip and border so their corners line up.
    val shape = RoundedCornerShape(13.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(shape)
            .border(1.dp, border, shape)
            .background(panel)
            .semantics { contentDescription = item.displayTitle },
    ) {
        // Artwork stands in when the banner is not playing or the item has no playback source, so
        // the area is never left empty.
        if (playing && item.playback != null) {
            VideoSurface(
                item.playback,
                item.alternate,
                muted,
                false,
                Modifier.matchParentSize(),
                true,
            )
        } else {
            Artwork(item, Modifier.matchParentSize(), false)
        }
        // Box stacks later children above earlier ones, so the badge and controls sit over the
        // video or artwork.
        LiveBadge(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp),
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label names the action a press performs, so it reads the opposite of the current
            // mute state.
            ActionIcon(
                contentDescription = if (muted) "Activar sonido" else "Silenciar",
                symbol = if (muted) Symbol.MUTE else Symbol.SOUND,
                tone = Color.Black.copy(alpha = 0.62f),
                onClick = toggleMute,
            )
            ActionIcon(
                contentDescription = "Pantalla completa",
                symbol = Symbol.EXPAND,
                tone = Color.Black.copy(alpha = 0.62f),
                onClick = expand,
            )
        }
    }
}

@Composable
private fun Category(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the circle, and padding comes
    // last so the background and border cover the padded area.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .tvFocusBorder()
            .clickable(role = Role.Button, onClick = onClick)
            .background(
                if (selected) violet.copy(alpha = 0.26f) else panel.copy(alpha = 0.82f),
            )
            .border(
                1.dp,
                if (selected) violet.copy(alpha = 0.65f) else border,
                CircleShape,
            )
            .semantics { this.selected = selected }
            .padding(horizontal = 13.dp, vertical = 9.dp),
    ) {
        // A single ellipsized line keeps every chip the same height.
        Text(
            label,
            color = if (selected) Color.White else muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
