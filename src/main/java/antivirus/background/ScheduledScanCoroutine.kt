/*
 * Runs the full device scan and records its threats. ScheduledScanCoroutine.run calls a private
 * extension on AvScanService. That extension posts an ongoing progress notice under ID 101202,
 * reads the scan options from Analytics settings and starts runScan with a result callback. While
 * the scan runs, the callback refreshes the progress notice. When the scan finishes, it saves a
 * JSON summary of threats under AntivirusScanSummary, swaps the progress notice for a result
 * notice under ID 101203, calls Preconditions.finishScan and stops the service. On any exception
 * the progress notice is removed, then finishScan and stopScan run before the service stops.
 */
package antivirus.background

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import util.Analytics
import app.dialog.DeviceUtils
import av.scan.AvScanFile
import av.scan.AvScanResult
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.AvScanService
import com.google.gson.Gson
import java.util.Locale
import logger.Logger
import notification.buildOngoingNotification
import notification.cancelNotification
import notification.postNotification
import notification.showNotification
import app.schedule.Preconditions

/**
 * As an extension on AvScanService, this function uses the service as the Context throughout.
 */
private suspend fun AvScanService.doScheduleScan() {
    // This clears the progress notice and result notice from a previous scheduled scan before a
    // new scan starts.
    cancelNotification(this@doScheduleScan, 101202)
    cancelNotification(this@doScheduleScan, 101203)
    var intent = PendingIntent.getActivity(
        this,
        101202,
        Intent(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
    )
    // The builder is kept so the callback can change its title and repost it under the same ID.
    val builder = buildOngoingNotification(this@doScheduleScan, R.string.antivirus_scan_main_progress_status_ongoing, intent)
    postNotification(this@doScheduleScan, 101202, builder)
    try {
        // The start time is taken before the scan begins and is stored in the summary.
        val scanStartMs = System.currentTimeMillis()
        // Cloud scanning needs both the AntivirusScanCloud and AntivirusScanCloudAgree settings to
        // be true and a network connection. Because && stops at the first false, the later checks
        // are skipped once one fails.
        val useCloud =
            Analytics.get(true, "AntivirusScanCloud", "AntivirusCategory") as Boolean && Analytics.get(false, "AntivirusScanCloudAgree", "AntivirusCategory") as Boolean && DeviceUtils.isNetworkConnected(false)
        avScanEngineExt.run {
            // The system and data options come from the AntivirusScanSystem and AntivirusScanData
            // settings.
            runScan(this@doScheduleScan, useCloud, Analytics.get(true, "AntivirusScanSystem", "AntivirusCategory") as Boolean, Analytics.get(false, "AntivirusScanData", "AntivirusCategory") as Boolean, null, result = {
                if (isFinished()) {
                    Logger.log("==========Scanned finish==========")
                    val results = mutableListOf<AvScanResult>()
                    var packageScanCount = 0
                    var fileScanCount = 0
                    // Only threats are collected and counted. For example, two flagged apps and
                    // one flagged file give packageScanCount 2, fileScanCount 1 and three saved
                    // results.
                    getResults().forEach {
                        if (it.isThreat()) {
                            Logger.log("$it")
                            results.add(it)
                            if (it.avScanFile.fileType == AvScanFile.FileType.PACKAGE_INFO) packageScanCount++
                            else fileScanCount++
                        }
                    }
                    val summary = AvScanService.AvScanSummary(scanStartMs, packageScanCount, fileScanCount, results)
                    // The TypeToken supplies the generic type of AvScanSummary, so Gson serializes
                    // the whole summary, including the result list.
                    Analytics.put(Gson().toJson(summary, AvScanSummaryTypeToken().type), "AntivirusScanSummary", "AntivirusCategory")
                    cancelNotification(this@doScheduleScan, 101202)
                    // For 3 threats, the plural resource is chosen and formatted with 3. With no
                    // threats, the clean string follows the scheduled-scan label.
                    val text = if (results.size > 0) {
                        "${getString(R.string.antivirus_scan_settings_category_scheduled_scan)}: ${
                            String.format(
                                Locale.getDefault(), getResources().getQuantityString(
                                    R.plurals.antivirus_scan_result_multiple_malware, results.size, results.size
                                )
                            )
                        }"
                    } else {
                        "${getString(R.string.antivirus_scan_settings_category_scheduled_scan)}: ${getString(R.string.antivirus_scan_result_multiple_clean)}"
                    }
                    // A tap on the result notice opens the app's launch intent.
                    intent = PendingIntent.getActivity(
                        this@doScheduleScan,
                        101202,
                        packageManager.getLaunchIntentForPackage(packageName),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    // The result notice uses ID 101203, so cancelling the progress notice under
                    // 101202 does not remove it.
                    showNotification(this@doScheduleScan, 101203, getString(R.string.app_name), text, intent)
                    // finishScan runs on both the success path and the failure path.
                    Preconditions.finishScan(this@doScheduleScan)
                    stopSelf()
                } else {
                    // The lambda's argument is a list of results. Its last entry is the most
                    // recently scanned item.
                    val current = it.last().avScanFile
                    // Refresh the progress notification every fifth result
                    if (getResults().size % 5 == 0) {
                        builder.setContentTitle(
                            if (current.fileType == AvScanFile.FileType.PACKAGE_INFO) current.appName else current.fileName
                        )
                        builder.setContentIntent(null)
                        // Reposting under 101202 replaces the ongoing notice in place instead of
                        // adding a new one.
                        NotificationManagerCompat.from(this@doScheduleScan).notify(101202, builder.build())
                    }
                }
            })
        }

    } catch (e: Exception) {
        e.printStackTrace()
        // The progress notice is removed, and no result notice or summary is written.
        NotificationManagerCompat.from(this@doScheduleScan).cancel(null, 101202)
        Preconditions.finishScan(this@doScheduleScan)
        avScanEngineExt.stopScan()
        stopSelf()
    }
}

/**
 * Runs the full scan in [service]; AvScanService passes null for [unused].
 */
class ScheduledScanCoroutine(private val service: AvScanService, @Suppress("UNUSED_PARAMETER") unused: Any?) {
    /**
     * This delegates to the extension and ignores the unused constructor argument.
     */
    suspend fun run() = service.doScheduleScan()
}
