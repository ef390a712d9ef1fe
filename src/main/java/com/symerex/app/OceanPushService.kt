/*
 * Forwards Firebase messaging callbacks to OceanPush: a token refresh triggers restore, and topic
 * messages get displayed.
 */
package com.symerex.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class OceanPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = OceanPush.restore(this)

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages from any other sender are ignored; only the data payload is passed on.
        if (message.from == "/topics/${OceanPush.TOPIC}") OceanPush.display(this, message.data)
    }
}
