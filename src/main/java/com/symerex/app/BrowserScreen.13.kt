package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage

@Composable
fun Artwork(item: Media, modifier: Modifier, fill: Boolean) {
    Box(
        modifier.background(Brush.linearGradient(listOf(panel, Color(0xFF173C40), background))),
        contentAlignment = Alignment.Center,
    ) {
        if (item.artwork != null) {
            // Loading and error both show the kind icon, so a slow or failed fetch looks the same
            // as media with no artwork.
            SubcomposeAsyncImage(
                model = item.artwork,
                contentDescription = null,
                contentScale = if (fill) ContentScale.Crop else ContentScale.Fit,
                modifier = Modifier.fillMaxSize().let { if (fill) it else it.padding(6.dp) },
                loading = { ArtworkFallback(item) },
                error = { ArtworkFallback(item) },
            )
        } else {
            ArtworkFallback(item)
        }
    }
}

@Composable
private fun ArtworkFallback(media: Media) {
    Box(Modifier, contentAlignment = Alignment.Center) {
        IconShape(media.kind.symbol(), accent.copy(alpha = 0.59f), Modifier.size(33.dp))
    }
}

@Composable
private fun Favorite(media: Media, state: OceanState, model: OceanModel) {
    val favorite = media.isFavorite(state)
    ActionIcon(
        if (favorite) "Quitar de favoritos" else "Añadir a favoritos",
        if (favorite) Symbol.STAR_FILL else Symbol.STAR,
        remember(model, media) { { model.favorite(media) } },
        tint = if (favorite) accent else muted,
        background = Color.Transparent,
    )
}

// Favorites are stored as SHA-256 hashes of the media key.
private fun Media.isFavorite(state: OceanState) =
    state.favorites.isNotEmpty() && sha256(state.mediaKey(this)) in state.favorites
