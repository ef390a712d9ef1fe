package com.symerex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val tileShape = RoundedCornerShape(14.dp)
private val loginBackground = Color(0xFF061426)

@Composable
private fun LoginArtwork(modifier: Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.ocean_login_art),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        // Drawn over the image, this keeps the top 64% of the art clear and then fades to
        // loginBackground, so the artwork's bottom edge blends into the screen colour.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.64f to Color.Transparent,
                        1f to loginBackground
                    )
                )
        )
    }
}

@Composable
fun ProfileActions(
    state: OceanState,
    model: OceanModel,
    actions: AccountActions,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This row appears only when an update check is available.
        actions.checkUpdates?.let { ProfileAction("Actualizaciones", Symbol.RELOAD, action = it) }
        ProfileAction(
            "Tipo de dispositivo",
            actions.mode.icon,
            action = actions.chooseMode,
            detail = actions.mode.title
        )
        // Sign-out shows only while a profile is active, and is disabled during loading.
        state.saved.active?.let { profile ->
            ProfileAction(
                "Cerrar sesión",
                Symbol.SIGN_OUT,
                action = { model.remove(profile) },
                tint = warning,
                enabled = !state.loading
            )
        }
    }
}

@Composable
private fun ProfileAction(
    title: String,
    icon: Symbol,
    action: () -> Unit,
    detail: String? = null,
    tint: Color = Color.White,
    enabled: Boolean = true
) {
    // Order matters: clip comes before background and clickable so the panel fill and press ripple
    // keep the rounded corners, and padding comes last so the whole tile, padding included, takes
    // clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(tileShape)
            .background(panel)
            .tvFocusBorder()
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        IconShape(icon, tint, Modifier.size(22.dp))
        // The weight pushes the detail text and chevron to the end.
        Text(title, modifier = Modifier.weight(1f), color = tint, fontWeight = FontWeight.SemiBold)
        detail?.let { Text(it, color = accent, fontSize = 13.sp) }
        // The back arrow turned 180 degrees serves as the forward chevron.
        IconShape(Symbol.BACK, muted, Modifier.size(15.dp).rotate(180f))
    }
}
