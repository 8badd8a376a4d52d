/*
 * Keeps a receiver for screen-on and screen-off broadcasts registered for as long as this started
 * service lives. onCreate registers it and then moves the service to the foreground with a
 * notification; onDestroy unregisters it and removes that notification.
 */
package com.ralsavo.sd3prj.security.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import notification.NotificationHelper
import app.receiver.ScreenStateReceiver

class ScreenOnOffService : Service() {

    lateinit var screenOnOffReceiver: ScreenStateReceiver

    override fun onCreate() {
        super.onCreate()
        screenOnOffReceiver = ScreenStateReceiver()
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // registration lasts as long as the service does.
        registerReceiver(screenOnOffReceiver, intentFilter)

        val notification = NotificationHelper.foregroundNotification(this).build()

        startForeground(900001, notification)
    }

    /**
     * Returning null means clients cannot bind; the service runs only when started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(screenOnOffReceiver)
        stopForeground(true)
    }
}
