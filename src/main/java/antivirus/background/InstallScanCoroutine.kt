/*
 * Scans one newly installed app package in the background and reports the outcome through
 * notifications. InstallScanCoroutine.run passes its PackageInfo to a private extension on
 * AvScanService, which parses it into a scan file, posts a progress notice under ID 101207 and
 * runs runScanFile on the IO dispatcher. When the engine's callback reports the scan finished, the
 * progress notice is removed and one of two notices is shown: a threat notice whose tap requests
 * uninstalling the package, or a clean notice under ID 101208. The service then stops itself. Both
 * exception handlers also stop the engine's scan and the service.
 */
package antivirus.background

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.dialog.DeviceUtils
import av.scan.AvScanEngine as ScanEngine
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.AvScanService
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logger.Logger
import notification.buildNotification
import notification.cancelNotification
import notification.postNotification
import notification.showNotification

// Parses the file to scan, as the engine's parse does.
private suspend fun ScanEngine.scanFile(context: Context, target: Any?) = parse(context, target)

/**
 * As an extension on AvScanService, this function uses the service as the Context for strings,
 * notifications and PendingIntents.
 */
private suspend fun AvScanService.doInstallScan(packageInfo: PackageInfo) {
    val file = avScanEngineExt.engine.scanFile(this, packageInfo)
    Logger.log("AvScanFile = $file")
    // A null parse result ends the function before any notification is posted and without calling
    // stopSelf.
    if (file == null) return
    // This removes the progress notice and clean notice left by a previous install scan. Threat
    // notices carry random IDs and remain.
    cancelNotification(this@doInstallScan, 101207)
    cancelNotification(this@doInstallScan, 101208)
    var text = getString(R.string.antivirus_scan_main_progress_status_ongoing) + " " + file.appName
    // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_UPDATE_CURRENT alone.
    // The wrapped Intent has no target.
    var intent = PendingIntent.getActivity(
        this,
        101207,
        Intent(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = buildNotification(this, getString(R.string.app_name), text, intent)
    postNotification(this@doInstallScan, 101207, builder)
    try {
        avScanEngineExt.run {
            // withContext suspends until the scan block returns, so exceptions thrown during the
            // scan reach the catch clauses below.
            withContext(Dispatchers.IO) {
                runScanFile(DeviceUtils.isNetworkConnected(false), file) {
                    // The callback can fire before completion. All handling waits for isFinished,
                    // so earlier calls do nothing.
                    if (isFinished()) {
                        cancelNotification(this@doInstallScan, 101207)
                        if (getResults()[0].isThreat()) {
                            // A random request code gives every threat notice its own ID and
                            // PendingIntent, so several flagged apps each keep a separate notice.
                            val requestCode = Random().nextInt(Int.MAX_VALUE)
                            text = file.appName + " " + getString(R.string.antivirus_scan_result_single_malware)
                            val uninstallActivity =
                                Intent(Intent.ACTION_DELETE, Uri.fromParts("package", file.packageName, null))
                            intent = PendingIntent.getActivity(
                                this@doInstallScan,
                                requestCode,
                                uninstallActivity,
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            showNotification(this@doInstallScan, requestCode, getString(R.string.app_name), text, intent)
                        } else {
                            text = file.appName + " " + getString(R.string.antivirus_scan_result_single_clean)
                            intent = PendingIntent.getActivity(
                                this@doInstallScan,
                                101208,
                                Intent(),
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            showNotification(this@doInstallScan, 101208, getString(R.string.app_name), text, intent)
                        }
                        // The service stops only after the result notice is posted.
                        stopSelf()
                    }
                }
            }
        }

    } catch (e: IllegalAccessException) {
        // IllegalAccessException is a subclass of Exception, so this clause must come first to be
        // reachable.
        e.printStackTrace()
        NotificationManagerCompat.from(this).cancel(null, 101202)
        avScanEngineExt.stopScan()
        stopSelf()
    } catch (e: Exception) {
        // A database or cloud failure ends the scan and its progress notice.
        e.printStackTrace()
        // Only the progress notice is removed here, and no result notice is shown.
        cancelNotification(this, 101207)
        avScanEngineExt.stopScan()
        stopSelf()
    }
}

/**
 * Scans the installed [packageInfo] in [service]; AvScanService passes null for [unused].
 */
class InstallScanCoroutine(private val service: AvScanService, private val packageInfo: PackageInfo, @Suppress("UNUSED_PARAMETER") unused: Any?) {
    /**
     * This delegates to the extension and ignores the unused constructor argument.
     */
    suspend fun run() = service.doInstallScan(packageInfo)
}
