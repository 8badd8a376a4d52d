/*
 * Turns incoming push messages that carry a notification payload with a title and body into a
 * local notice that opens FirstActivity. It also stores each new messaging token through
 * Analytics. Data-only messages, and ones with an empty title or body, show nothing.
 */
package com.ralsavo.sd3prj.security.service

import util.Analytics
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import logger.Logger
import notification.NotificationHelper

class LCFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification ?: return
        val title = notification.title
        val body = notification.body
        Logger.debug("onMessageReceived() = $title, $body")
        if (!title.isNullOrEmpty() && !body.isNullOrEmpty()) {
            val intent = Intent(this, FirstActivity::class.java)
            // The activity starts as the root of a fresh task, clearing whatever that task held.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is used
            // there; older versions get FLAG_UPDATE_CURRENT.
            val pendingIntent = PendingIntent.getActivity(
                this, 900002, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The notice id is fixed, so each message replaces the previous notice instead of
            // adding another.
            NotificationHelper.showNotification(
                this,
                900002,
                title,
                body,
                pendingIntent
            )
        }
    }

    override fun onNewToken(token: String) {
        Logger.debug("onNewToken() = $token")
        Analytics.saveString(token, "SpfsFcmId", "SpfsCategory")
    }
}

private fun Analytics.saveString(value: String, key: String, category: String) = put(value, key, category)

private fun NotificationHelper.Companion.showNotification(context: Context, id: Int, title: String, text: String, intent: PendingIntent?) =
    notification.showNotification(context, id, title, text, intent)
