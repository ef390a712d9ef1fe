package com.symerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the card and its artwork so their corners match.
 */
private val cardShape = RoundedCornerShape(14.dp)

@Composable
fun PosterCard(media: Media, state: OceanState, model: OceanModel) {
    val isLive = media.kind == MediaKind.LIVE
    Column(modifier = Modifier.width(126.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Clip comes before clickable so the press ripple stays inside the rounded corners.
        Column(
            modifier = Modifier.fillMaxWidth().clip(cardShape)
                .clickable(role = Role.Button) { model.open(media) },
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Live entries get a shorter 80dp banner with showTime off; all other kinds use a
            // 170dp poster.
            Artwork(
                media,
                Modifier.fillMaxWidth().height(if (isLive) 80.dp else 170.dp).clip(cardShape),
                showTime = !isLive,
            )
            Text(
                media.displayTitle,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 2.dp),
            )
        }
        // Favorite sits outside the clickable column, so tapping it does not also open the media.
        Favorite(media, state, model)
    }
}
