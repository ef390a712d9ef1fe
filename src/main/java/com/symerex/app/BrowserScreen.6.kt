package com.symerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private val Inset = 20.dp
private val programmeTime = DateTimeFormatter.ofPattern("HH:mm")

@Composable
private fun GuideRow(
    media: Media,
    state: OceanState,
    model: OceanModel,
    active: Boolean,
    light: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val rowInk = if (light) homeInk else Color.White
    val rowMuted = if (light) homeMuted else muted
    // Reloads the live programme whenever the current one ends (at most once per second).
    val programme by produceState<LiveProgramme?>(null, media.id, state.saved.active, active) {
        // Cleared on every key change so the previous channel's programme is never shown.
        value = null
        // Only active live rows fetch programmes; other rows show the fallback text.
        if (!active || media.kind != MediaKind.LIVE) return@produceState
        while (isActive) {
            val current = model.programme(media)
            value = current
            // With no programme, polling stops and resumes only when media, saved active state or
            // `active` changes.
            if (current == null) break
            // Waits until the programme's end, e.g. an end 90 s away gives 90_000 ms. The 1 s
            // floor keeps an already-ended or zero-length programme from looping without pause.
            delay(((current.end.epochSecond - Instant.now().epochSecond) * 1_000).coerceAtLeast(1_000))
        }
    }
    // Rows whose media cannot be opened ignore clicks.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Inset).tvFocusBorder().clickable(enabled = media.canOpen, role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = if (compact) 5.dp else 7.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Artwork(media, Modifier.size(if (compact) 42.dp else 52.dp).clip(RoundedCornerShape(10.dp)), media.kind != MediaKind.LIVE)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 4.dp)) {
                Text(media.displayTitle, color = rowInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                programme?.let { current ->
                    Text(current.title, color = rowInk, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Restarts when the programme changes and ticks once a minute, so the progress
                    // bar moves in one-minute steps.
                    val now by produceState(Instant.now(), current) { while (isActive) { value = Instant.now(); delay(60_000) } }
                    // Start and end times are shown in the device's time zone.
                    val formatter = programmeTime.withZone(ZoneId.systemDefault())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${formatter.format(current.start)} – ${formatter.format(current.end)}", color = rowMuted, fontSize = 11.sp)
                        LinearProgressIndicator({ current.progress(now) }, Modifier.weight(1f).height(3.dp), color = violet, trackColor = if (light) homeSurface else panel)
                    }
                } ?: Text(if (media.kind == MediaKind.LIVE) "En vivo" else media.category, color = rowMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (media.kind == MediaKind.LIVE) LiveBadge()
            // The back symbol is turned 180° to point the other way.
            IconShape(Symbol.BACK, if (light) homeInk else muted, Modifier.size(15.dp).rotate(180f))
        }
        HorizontalDivider(color = if (light) homeLine else border)
    }
}
