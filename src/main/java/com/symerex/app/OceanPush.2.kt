package com.symerex.app

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * Either the television UI mode or the leanback feature counts as TV.
 */
fun Context.isAndroidTv(): Boolean =
    getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

@Composable
fun NotificationPreferences() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var subscribed by remember { mutableStateOf(OceanPush.subscribed(context)) }
    var allowed by remember { mutableStateOf(OceanPush.allowed(context)) }
    // Held only in remember, so it resets when this composable leaves the composition and the
    // request can be launched again.
    var asked by remember { mutableStateOf(false) }
    // Any answer, including a denial, sets asked, so the next tap opens the system settings
    // instead of requesting again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        asked = true
        allowed = granted
        if (granted) {
            OceanPush.setEnabled(context, true)
            subscribed = true
        }
    }
    // Re-reads both flags on every resume, so changes made in the system notification settings
    // show up when the user returns.
    LaunchedEffect(context, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            subscribed = OceanPush.subscribed(context)
            allowed = OceanPush.allowed(context)
            OceanPush.restore(context)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text("Notificaciones", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
        Text("Avisos de partidos y novedades de Ocean TV.", color = muted)
        TextButton({
            when {
                // Checked before allowed, so a subscribed user can always turn notices off, even
                // while the system blocks them.
                subscribed -> {
                    OceanPush.setEnabled(context, false)
                    subscribed = false
                }
                allowed -> {
                    OceanPush.setEnabled(context, true)
                    subscribed = true
                }
                // Ask for the runtime permission once; afterwards send the user to the system settings.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !asked ->
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                else -> context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            }
        }) {
            Text(if (subscribed) "Desactivar avisos" else "Activar avisos")
        }
        // Subscribed but blocked by the system: tells the user where to allow them.
        if (!allowed && subscribed) Text(
            "Permite las notificaciones de Ocean TV en los ajustes de Android.",
            color = muted,
        )
    }
}
