package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val tileShape = RoundedCornerShape(14.dp)

@Composable
fun TvMediaTile(
    item: Media,
    state: OceanState,
    model: OceanModel,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    showFavorite: Boolean = true,
    channels: List<Media>? = null,
) {
    Box(modifier.clip(tileShape).background(Panel)) {
        val focusModifier = if (focusRequester != null) {
            Modifier.focusRequester(focusRequester)
        } else {
            Modifier
        }
        val play = item.canOpen
        // Keyed on model, item and channels so the click lambda keeps its identity across
        // recompositions and is rebuilt only when one of them changes.
        val open = remember(model, item, channels) {
            { model.open(item, true, channels) }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .then(focusModifier)
                .tvFocusBorder()
                .clickable(
                    enabled = play,
                    role = Role.Button,
                    onClick = open,
                ),
        ) {
            // Width is fixed and height follows the ratio: a 160dp tile is 90dp tall for LIVE and
            // 120dp tall otherwise.
            Artwork(
                media = item,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(if (item.kind == MediaKind.LIVE) 16f / 9f else 4f / 3f),
                poster = item.kind != MediaKind.LIVE,
            )
            Text(
                item.displayTitle,
                Modifier
                    .padding(11.dp)
                    // Leaves room for the favourite button in the corner.
                    .padding(end = if (showFavorite) 35.dp else 0.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
            )
        }
        // The icon is a sibling of the clickable Column, so a tap on it toggles the favourite
        // without opening the item, even when the item cannot open.
        if (showFavorite) {
            // Favourites hold the sha256 of mediaKey, not the key itself, so membership is tested
            // on the hashed form.
            val favorite = sha256(state.mediaKey(item)) in state.favorites
            ActionIcon(
                if (favorite) "Quitar de favoritos" else "Añadir a favoritos",
                if (favorite) Symbol.STAR_FILL else Symbol.STAR,
                { model.favorite(item) },
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

@Composable
private fun TvChoice(title: String, selected: Boolean, modifier: Modifier = Modifier, action: () -> Unit) {
    // Clip precedes background so the fill keeps the rounded corners. Padding follows clickable so
    // the padded area also takes clicks.
    Box(
        modifier
            .clip(tileShape)
            .background(if (selected) Accent.copy(.18f) else Panel)
            .tvFocusBorder()
            .clickable(
                role = Role.Button,
                onClick = { action() },
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            title,
            color = if (selected) Accent else Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
