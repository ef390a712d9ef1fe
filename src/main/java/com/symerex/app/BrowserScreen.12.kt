package com.symerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val Inset = 20.dp
private val cardShape = RoundedCornerShape(14.dp)

@Composable
internal fun MediaRow(media: Media, state: OceanState, model: OceanModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Inset)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before clickable so the press ripple follows the rounded card shape, and
            // padding comes after so the touch area includes it. The weight gives Favorite its own
            // width at the end.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(cardShape)
                    .clickable(role = Role.Button) { model.open(media) }
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                Artwork(media, Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)), false)
                // Weighted so the text gets only the width left beside the artwork, where long
                // titles wrap to two lines and then ellipsize.
                Column(Modifier.weight(1f)) {
                    Text(media.displayTitle, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Live items show no category line
                    if (media.kind != MediaKind.LIVE) {
                        Text(media.category, color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Sits outside the clickable row, so taps on it do not reach model.open.
            Favorite(media, state, model)
        }
        HorizontalDivider(color = border)
    }
}
