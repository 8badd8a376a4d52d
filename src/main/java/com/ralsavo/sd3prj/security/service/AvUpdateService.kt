package com.ralsavo.sd3prj.security.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import antivirus.database.AvScanEngine
import app.license.License
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Updates are gated by the same MOBILE_MALWARE_SCAN license feature as scans, and the intent's
 * contents are not used.
 */
class AvUpdateService : Service() {
    companion object {
        private const val NONE = 0
    }

    private var avEngine: AvScanEngine? = null
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private inner class UpdateStartCallback(private val service: AvUpdateService) : () -> Unit {
        override fun invoke() {
            scope.launch {
                service.runUpdate()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        avEngine = AvScanEngine.instance(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the update notification when the service stops.
        NotificationManagerCompat.from(this).cancel(101210)
        job.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            License.runWithLicense(
                scope,
                License.Feature.MOBILE_MALWARE_SCAN,
                UpdateStartCallback(this),
                null
            )
        }
        // After a kill, the intent is redelivered so the update is started again.
        return Service.START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private suspend fun runUpdate() {
    }
}
