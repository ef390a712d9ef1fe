package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * light switches both texts to homeInk and homeMuted; by default the title is white and the
 * message uses muted.
 */
@Composable
fun EmptyState(title: String, message: String, light: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = if (light) homeInk else Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // The Column only centers each Text box, so TextAlign.Center also centers the wrapped
        // lines of a long message.
        Text(message, color = if (light) homeMuted else muted, textAlign = TextAlign.Center)
    }
}
