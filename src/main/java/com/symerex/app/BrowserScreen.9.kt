package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Start panel: title, status text, loading indicator and action buttons.
@Composable
private fun Welcome(state: OceanState, model: OceanModel) {
    // Clipping comes before border and background so the gradient is cut to the same rounded
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .border(1.dp, border, RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(panel, navigation, Color(0xFF18404A))))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            if (state.saved.active == null) "Conecta tu proveedor" else "Catálogo de tu servidor",
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
        )
        // This hint depends on the saved list being empty, not on an active entry, so it is hidden
        // once any entry exists.
        if (state.saved.entries.isEmpty()) Text(
            "Añade una cuenta de Xtream Codes o un enlace M3U de tu proveedor.",
            color = muted,
        )
        // While loading, the spinner replaces both buttons, so neither reload nor options can be
        // started until loading ends.
        if (state.loading) Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Text("Cargando catálogo…", color = muted)
        } else {
            // Reload appears only when an account is active. Options always appears so a first
            // account can be added.
            if (state.saved.active != null) PrimaryAction("Recargar canales", Symbol.RELOAD, model::reload)
            PrimaryAction("Abrir opciones", Symbol.SETTINGS, model::options)
        }
        // The notice sits outside the loading branch, so it shows whether or not loading is in
        // progress.
        state.notice?.let {
            Text(it, color = warning, style = MaterialTheme.typography.bodySmall)
        }
    }
}
