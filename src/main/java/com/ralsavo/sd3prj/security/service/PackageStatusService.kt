/*
 * Keeps a foreground service running so that a PackageAddedReceiver, registered at runtime, hears
 * app installs while it runs; onDestroy unregisters the receiver and removes the foreground
 * notice.
 */
package com.ralsavo.sd3prj.security.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import notification.NotificationHelper
import app.receiver.PackageAddedReceiver

class PackageStatusService : Service() {
    private lateinit var packageStatusReceiver: PackageAddedReceiver

    override fun onCreate() {
        super.onCreate()
        packageStatusReceiver = PackageAddedReceiver()
        IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            // Package broadcasts carry a package: data URI, so without this scheme the filter
            // would match none of them.
            addDataScheme("package")
        }.also { filter ->
            registerReceiver(packageStatusReceiver, filter)
            startForeground(900001, NotificationHelper.foregroundNotification(this).build())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(packageStatusReceiver)

        stopForeground(true)
    }

    override fun onBind(intent: Intent?) = null
}
