/*
 * Handles topic push notifications. A stored flag records whether the user opted in, and on TV
 * devices the feature is always reported off. setEnabled writes the flag and subscribes or
 * unsubscribes the messaging client, and restore resubscribes when both the flag and the system
 * permission hold. display turns an incoming data message into a notification after validating its
 * fields and checking a stored list of ids already shown. NotificationPreferences drives these
 * calls from the settings screen: it asks for the runtime permission or opens system settings as
 * needed, and re-reads both flags each time the screen resumes.
 */
package com.symerex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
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
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.text.Regex

object OceanPush {
    private const val CHANNEL = "ocean_tv_avisos"
    private const val SUBSCRIBED = "firebase_subscribed"
    /**
     * Preference key for a comma-separated list of the most recent message ids shown.
     */
    private const val SEEN = "firebase_seen"
    const val TOPIC = "ocean_tv_avisos"
    /**
     * matches needs the whole id to fit this lowercase hyphenated form, so an id containing a
     * comma never reaches the stored list.
     */
    private val messageId = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")

    private fun preferences(context: Context) =
        context.getSharedPreferences("ocean_push", Context.MODE_PRIVATE)

    /**
     * Subscribes again on every call, and never changes the stored flag.
     */
    fun restore(context: Context) {
        if (subscribed(context) && allowed(context)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
        }
    }

    /**
     * TV devices always report not subscribed, whatever the preference holds.
     */
    fun subscribed(context: Context): Boolean =
        !context.isAndroidTv() &&
            preferences(context).getBoolean(SUBSCRIBED, false)

    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun setEnabled(context: Context, enabled: Boolean) {
        if (context.isAndroidTv()) return
        val messaging = FirebaseMessaging.getInstance()
        // The flag is written before the client calls. Auto-init follows the flag, so turning off
        // also stops automatic token setup.
        preferences(context).edit().putBoolean(SUBSCRIBED, enabled).apply()
        messaging.setAutoInitEnabled(enabled)
        if (enabled) messaging.subscribeToTopic(TOPIC) else messaging.unsubscribeFromTopic(TOPIC)
    }

    /**
     * Synchronized, so two deliveries of the same id cannot both pass the seen check before the id
     * is recorded.
     */
    @Synchronized
    fun display(context: Context, data: Map<String, String>) {
        // Messages are dropped silently when push is off, not allowed, or when the id, title or
        // body is missing, blank or too long (over 320 characters for the title, 1200 for the
        // body).
        if (!subscribed(context) || !allowed(context)) return
        val id = data["id"]?.takeIf(messageId::matches) ?: return
        val title = data["title"]?.takeIf { it.isNotBlank() && it.length <= 320 } ?: return
        val body = data["body"]?.takeIf { it.isNotBlank() && it.length <= 1200 } ?: return
        val store = preferences(context)
        // Ids of messages already shown, so a redelivered message is not displayed twice
        val seen = store.getString(SEEN, "").orEmpty().split(',').filter(String::isNotEmpty)
        if (id in seen) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating the channel on every display is harmless, because creating an existing channel
        // id keeps the user's settings for it.
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL,
            "Avisos de Ocean TV",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        // Without a launch intent nothing is shown and the id is not recorded, so a later
        // redelivery can still be displayed.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to the launch activity.
        val content = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat
            .Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ocean_tv)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(content)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A SecurityException from notify drops the message without recording its id.
        try {
            // The message id is the notification tag, so each message gets its own entry.
            manager.notify(id, 0, notification)
            // The id is recorded only after notify succeeds. Only the last 128 ids are kept, so a
            // 129th id pushes out the oldest.
            store.edit().putString(SEEN, (seen + id).takeLast(128).joinToString(",")).apply()
        } catch (_: SecurityException) {
        }
    }
}

/**
 * A device counts as TV if its UI mode is television or it has the leanback feature.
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
    // asked lives only in this composition, so after the screen is left the permission prompt may
    // be offered again.
    var asked by remember { mutableStateOf(false) }
    // A grant subscribes and sets both local flags. A denial only records that the prompt was
    // shown.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        asked = true
        allowed = granted
        if (granted) {
            OceanPush.setEnabled(context, true)
            subscribed = true
        }
    }
    LaunchedEffect(context, lifecycle) {
        // On each resume the flags are re-read so that changes made in system settings show up,
        // and the topic subscription is restored.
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
            // If subscribed, the tap turns push off; if allowed but not subscribed, it turns push
            // on. Otherwise Android 13 and later ask once, and older versions or a later tap open
            // the app's notification settings.
            when {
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
        // Shown when the user opted in but Android blocks notifications, so display drops every
        // message.
        if (!allowed && subscribed) Text(
            "Permite las notificaciones de Ocean TV en los ajustes de Android.",
            color = muted,
        )
    }
}
