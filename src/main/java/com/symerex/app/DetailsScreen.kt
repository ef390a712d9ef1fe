package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Details of a movie (synopsis, play, resume) or a series (seasons and their episodes).
@Composable
fun DetailsScreen(page: Page.Details, model: OceanModel) {
    val state by model.state.collectAsStateWithLifecycle()
    val item = page.item
    val series = item.kind == MediaKind.SERIES
    var synopsis by remember(page) { mutableStateOf(item.synopsis) }
    var seasons by remember(page) { mutableStateOf<List<Season>?>(null) }
    var failure by remember(page) { mutableStateOf<String?>(null) }
    // Read again each time the page is shown, so a position saved by the player is offered.
    val resumable = remember(page) { !series && model.movieProgress(item) > 0 }
    LaunchedEffect(page) {
        result {
            if (series) {
                seasons = seriesEpisodes(page)
            } else {
                val source = page.source
                val id = item.providerId
                // The provider's synopsis replaces the list's one when it gives one.
                if (source != null && id != null) movieSynopsis(source, id)?.let { synopsis = it }
            }
        }.onFailure { failure = it.userMessage() }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Inset),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionIcon("Volver", Symbol.BACK, model::back)
                Text(item.title, Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Favorite(item, state, model)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Artwork(item, Modifier.size(120.dp, 170.dp).clip(RoundedCornerShape(14.dp)), fill = true)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("${item.kind.label} · ${item.category}", color = Muted, fontSize = 13.sp)
                    synopsis?.let { Text(it) }
                }
            }
        }
        failure?.let { message -> item { Text(message, color = Warning) } }
        if (!series) {
            item {
                // A saved position offers resuming; starting over clears it.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    PrimaryAction(if (resumable) "Continuar" else "Reproducir", Symbol.PLAY, { model.playMovie(item) })
                    if (resumable) TextButton({ model.playMovie(item, fromStart = true) }, Modifier.tvFocusBorder()) {
                        Text("Desde el principio", color = Accent)
                    }
                }
            }
        } else if (seasons == null && failure == null) {
            item { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
        }
        seasons.orEmpty().forEach { season ->
            item {
                Text(
                    "Temporada ${season.number}",
                    Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            episodeItems(season.episodes, model)
        }
    }
}
