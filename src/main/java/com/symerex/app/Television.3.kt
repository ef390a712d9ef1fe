package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private val tileShape = RoundedCornerShape(14.dp)

// Account login screen layout: the artwork and the content slot side by side
// on wide screens, stacked otherwise, with an optional back action on top.
@Composable
private fun BoxWithConstraintsScope.AccountLoginContent(
    showBack: Boolean,
    content: @Composable () -> Unit,
    actions: AccountActions,
    model: OceanModel,
    state: OceanState
) {
    // Split only on wide, landscape-ish screens: at least 640dp wide and width at least 1.15 ×
    // height. For example, 800×600 splits because 800 ≥ 690, while 700×640 stacks because 700 <
    // 736.
    val split = maxWidth >= 640.dp && maxWidth >= maxHeight * 1.15f
    // Stacked artwork takes 39% of the height, clamped to 145–380dp. For example, a height of 600
    // gives 234dp, and a height of 300 gives 117, raised to 145.
    val artworkHeight = (maxHeight * 0.39f)
        .coerceIn(145.dp, 380.dp)
    if (split) {
        Row(
            modifier = Modifier
                .widthIn(max = 1080.dp)
                .fillMaxWidth()
                .align(Alignment.Center)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 36.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 1.22 to 1 give the artwork about 55% of the row width, and its height
            // follows from the aspect ratio.
            LoginArtwork(
                Modifier
                    .weight(1.22f)
                    .aspectRatio(1.312789f)
                    .clip(tileShape)
            )
            Box(modifier = Modifier.weight(1f)) {
                content()
            }
        }
    } else {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoginArtwork(
                Modifier
                    .widthIn(max = 790.dp)
                    .fillMaxWidth()
                    .height(artworkHeight)
            )
            Box(
                modifier = Modifier
                    .widthIn(max = if (actions.mode == DeviceDisplayMode.TABLET) 500.dp else 435.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 23.dp, vertical = 8.dp)
            ) {
                content()
            }
        }
    }
    // Placed after the layout so it draws on top of the scrolling content. It is disabled while
    // loading.
    if (showBack) {
        Box(Modifier.align(Alignment.TopStart).padding(14.dp)) {
            // Keyed on model so the click reference stays the same across recompositions.
            val onBack = remember(model) { model::back }
            ActionIcon(label = "Volver", symbol = Symbol.BACK, enabled = !state.loading, onClick = onBack)
        }
    }
}
