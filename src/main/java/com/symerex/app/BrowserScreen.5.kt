package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The clip comes before clickable so the press ripple follows the rounded corners. The selected
 * state is exposed to accessibility through semantics.
 */
@Composable
fun DashboardShortcut(
    label: String,
    symbol: Symbol,
    artwork: Media?,
    selected: Boolean = false,
    live: Boolean = false,
    choose: () -> Unit
) = Column(
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    modifier = Modifier
        .width(60.dp)
        .clip(RoundedCornerShape(12.dp))
        .semantics { this.selected = selected }
        .clickable(role = Role.Button, onClick = choose)
) {
    // A selected tile keeps this gradient and only thickens the border from 2dp to 3dp.
    val brush = if (live) Brush.linearGradient(listOf(liveBadgeRed, liveRed))
    else Brush.linearGradient(listOf(accent, violet))
    Box(Modifier.height(65.dp).fillMaxWidth()) {
        // The 57dp circle sits at the top of the 65dp box, so the LIVE badge anchored at the
        // bottom overlaps its lower rim by the 8dp difference.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .size(57.dp)
                .clip(CircleShape)
                .background(panel)
                .border(if (selected) 3.dp else 2.dp, brush, CircleShape)
                .padding(3.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Media can be present without an image; the symbol icon covers both cases. The
            // artwork is dimmed unless the shortcut is live.
            if (artwork != null && artwork.artwork != null) Artwork(
                artwork,
                Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                dimmed = !live
            ) else IconShape(symbol, accent, Modifier.size(24.dp))
        }
        if (live) LiveBadge(Modifier.align(Alignment.BottomCenter))
    }
    // The tile is fixed at 60dp, so longer labels are cut to one ellipsized line.
    Text(
        label,
        color = if (selected) activeTab else homeInk,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

@Composable
private fun LiveBadge(modifier: Modifier = Modifier) = Text(
    "LIVE",
    color = Color.White,
    fontSize = 9.sp,
    lineHeight = 11.sp,
    fontWeight = FontWeight.Black,
    modifier = modifier
        .background(liveBadgeRed, CircleShape)
        .padding(horizontal = 6.dp, vertical = 3.dp)
)
