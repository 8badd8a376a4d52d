/*
 * Keeps an SMS receiver registered while this started service runs in the foreground. onCreate
 * registers the receiver before showing the notification, and onDestroy unregisters it and removes
 * the notification.
 */
package com.ralsavo.sd3prj.security.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.provider.Telephony
import notification.NotificationHelper
import app.receiver.SmsReceiver

class SmsService : Service() {

    /**
     * Assigned in onCreate and read in onDestroy, so it must not be read before onCreate runs.
     */
    lateinit var smsReceiver: SmsReceiver

    override fun onCreate() {
        super.onCreate()
        smsReceiver = SmsReceiver()
        val filter = IntentFilter()
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        registerReceiver(smsReceiver, filter)

        val notification = NotificationHelper.foregroundNotification(this).build()

        startForeground(900001, notification)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(smsReceiver)
        stopForeground(true)
    }
}
