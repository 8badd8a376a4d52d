/*
 * Registers as a status-bar notification listener but acts on nothing: posting, removal and
 * connection callbacks are all empty.
 */
package com.ralsavo.sd3prj.security.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class LCNotificationListenerService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
    }

    override fun onListenerConnected() {
    }
}
