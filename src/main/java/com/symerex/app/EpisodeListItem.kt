/*
 * Adds one row per episode to a lazy list: a rounded panel with a play icon and the title.
 * Clicking a row passes that episode's title and playback string to OceanModel.play.
 */
package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Clickable episode rows of the series screen; a click starts playback.
internal fun LazyListScope.episodeItems(items: List<Episode>, model: OceanModel) {
    // No key is given, so rows are identified by list position; clip comes before background and
    // clickable so both follow the rounded corners.
    items(items) { episode ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 47.dp).clip(RoundedCornerShape(12.dp)).background(Panel).clickable(
                role = Role.Button,
                onClick = { model.play(episode.title, episode.playback) }
            ).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 12dp padding on top and bottom plus this 20dp icon gives 44dp, which fits under the
            // 47dp minimum row height.
            IconShape(Symbol.PLAY, Accent, Modifier.size(20.dp))
            // Only the title is shown; the episode number and id are not displayed.
            Text(episode.title, fontWeight = FontWeight.SemiBold)
        }
    }
}
