package com.symerex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.text.Regex

object OceanPush {
    private const val CHANNEL = "ocean_tv_avisos"
    private const val SUBSCRIBED = "firebase_subscribed"
    private const val SEEN = "firebase_seen"
    const val TOPIC = "ocean_tv_avisos"
    /**
     * Ids must be lowercase hyphenated UUIDs; a message with any other id is dropped.
     */
    private val messageId = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")

    private fun preferences(context: Context) =
        context.getSharedPreferences("ocean_push", Context.MODE_PRIVATE)

    fun restore(context: Context) {
        if (subscribed(context) && allowed(context)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
        }
    }

    /**
     * Android TV always reports unsubscribed, whatever the stored flag holds.
     */
    fun subscribed(context: Context): Boolean =
        !isAndroidTv(context) &&
            preferences(context).getBoolean(SUBSCRIBED, false)

    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun setEnabled(context: Context, enabled: Boolean) {
        if (isAndroidTv(context)) return
        val messaging = FirebaseMessaging.getInstance()
        preferences(context).edit().putBoolean(SUBSCRIBED, enabled).apply()
        messaging.setAutoInitEnabled(enabled)
        if (enabled) messaging.subscribeToTopic(TOPIC) else messaging.unsubscribeFromTopic(TOPIC)
    }

    /**
     * Synchronized so two deliveries cannot both pass the seen check or overwrite each other's
     * seen list.
     */
    @Synchronized
    fun display(context: Context, data: Map<String, String>) {
        if (!subscribed(context) || !allowed(context)) return
        val id = data["id"]?.takeIf(messageId::matches) ?: return
        // A blank or overlong title or body drops the message: titles may be up to 320 chars and
        // bodies up to 1200.
        val title = data["title"]?.takeIf { it.isNotBlank() && it.length <= 320 } ?: return
        val body = data["body"]?.takeIf { it.isNotBlank() && it.length <= 1200 } ?: return
        val store = preferences(context)
        // Ids of messages already shown, so a redelivered message is not displayed twice
        val seen = store.getString(SEEN, "").orEmpty().split(',').filter(String::isNotEmpty)
        if (id in seen) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL,
            "Avisos de Ocean TV",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        // With no launch intent nothing is shown and the id stays unrecorded, so a redelivery can
        // try again.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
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
        try {
            manager.notify(id, 0, notification)
            // The id is recorded only after notify succeeds, and only the newest 128 are kept, so
            // a 129th id evicts the oldest.
            store.edit().putString(SEEN, (seen + id).takeLast(128).joinToString(",")).apply()
        } catch (_: SecurityException) {
        }
    }
}
