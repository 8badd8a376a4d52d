/*
 * Runs the engine update when a start command passes the licence check, and reports failure
 * through notices. onStartCommand hands an UpdateStartCallback to the check, and when that
 * callback is invoked it launches runUpdate on the main-thread scope. runUpdate calls startUpdate
 * with this service. Whether that call succeeds or throws, runUpdate then schedules the next
 * update through Preconditions. The public members expose the engine and the notice helpers on
 * this service.
 */
package com.ralsavo.sd3prj.security.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import antivirus.database.AvScanEngine
import app.license.License
import app.schedule.Preconditions
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import notification.buildOngoingNotification
import notification.postNotification

// The engine and the licence check under the names this service uses.
private fun AvScanEngine.Companion.instance(context: Context) = getInstance(context)
private fun License.Companion.runWithLicense(scope: CoroutineScope, service: License.ServiceType, onGranted: () -> Unit, onDenied: (() -> Unit)?) =
    checkLicenseAndExecute(scope, service, onGranted, onDenied)

class AvUpdateService : Service() {
    companion object {
        private const val NONE = 0
    }

    // Null until onCreate and read through avScanEngineExt.
    private var avEngine: AvScanEngine? = null
    private val job = SupervisorJob()
    // job.cancel in onDestroy ends every update still running in this scope.
    val scope = CoroutineScope(Dispatchers.Main + job)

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
        NotificationManagerCompat.from(this).cancel(101210)
        job.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only a non-null intent triggers an update, and its contents are not read; each such
        // start launches its own runUpdate, and nothing here makes them wait for one another.
        intent?.let {
            License.runWithLicense(
                scope,
                License.ServiceType.MOBILE_MALWARE_SCAN,
                UpdateStartCallback(this),
                null
            )
        }
        return Service.START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private suspend fun runUpdate() {
        try {
            startUpdate(this)
        } catch (e: Exception) {
            // A failed update is told as such and stops the service, but leaves the app running.
            e.printStackTrace()
            cancelNotification(101210)
            showResult(R.string.antivirus_scan_update_result_fail, null)
            stopSelf()
        } finally {
            // Runs after both success and failure, so the next update is scheduled either way.
            finishUpdate()
        }
    }

    // Throws NullPointerException if read before onCreate has set avEngine.
    val avScanEngineExt: AvScanEngine
        get() = avEngine!!

    // The package-qualified call reaches the top-level function in notification, not this member,
    // so it does not recurse.
    fun cancelNotification(id: Int) = notification.cancelNotification(this, id)

    /** The ongoing progress notice of the update. */
    fun createNotificationBuilder(@StringRes title: Int, intent: PendingIntent?): NotificationCompat.Builder =
        buildOngoingNotification(this, title, intent)

    fun showNotification(id: Int, builder: NotificationCompat.Builder) = postNotification(this, id, builder)

    /** The update's result notice, 101211. */
    fun showResult(@StringRes text: Int, intent: PendingIntent?) =
        notification.showNotification(this, 101211, getString(R.string.app_name), getString(text), intent)

    /** Sets the next daily update. */
    fun finishUpdate() = Preconditions.scheduleUpdate(this)
}
