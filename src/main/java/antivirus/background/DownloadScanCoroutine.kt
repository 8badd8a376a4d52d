/*
 * Scans one downloaded file in the background and reports the outcome through notifications.
 * DownloadScanCoroutine.run hands its target to a private extension on AvScanService, which turns
 * the target into a scan file with the engine's parse, posts a progress notice under ID 101205 and
 * runs runScanFile on the IO dispatcher. When the engine's callback reports the scan finished, the
 * progress notice is removed and one of two notices is shown: a threat notice that opens
 * FileDeleteActivity, or a clean notice under ID 101206. The service then stops itself. Both
 * exception handlers also stop the engine's scan and the service.
 */
package antivirus.background

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.dialog.DeviceUtils
import av.scan.AvScanEngine as ScanEngine
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.AvScanService
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.ralsavo.sd3prj.security.view.FileDeleteActivity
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
private suspend fun AvScanService.doDownloadScan(target: Any) {
    val file = avScanEngineExt.engine.scanFile(this, target)
    Logger.log("AvScanFile = $file")
    // When parse yields no scan file, the function returns before posting any notification and
    // without calling stopSelf.
    if (file == null) return
    // This clears any progress notice or clean notice left by an earlier download scan. Threat
    // notices use random IDs, so they are not removed here.
    cancelNotification(this, 101205)
    cancelNotification(this, 101206)
    var text = getString(R.string.antivirus_scan_main_progress_status_ongoing) + " " + file.fileName
    // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_UPDATE_CURRENT alone.
    // The wrapped Intent has no target.
    var intent = PendingIntent.getActivity(
        this,
        101205,
        Intent(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = buildNotification(this, getString(R.string.app_name), text, intent)
    postNotification(this, 101205, builder)
    try {
        avScanEngineExt.run {
            // withContext suspends until the block returns, so exceptions thrown by the scan reach
            // the catch clauses below.
            withContext(Dispatchers.IO) {
                runScanFile(DeviceUtils.isNetworkConnected(false), file) {
                    // The callback may run before the scan is complete. Every step inside it waits
                    // for isFinished, so calls made earlier do nothing.
                    if (isFinished()) {
                        cancelNotification(this@doDownloadScan, 101205)
                        if (getResults()[0].isThreat()) {
                            // A fresh random request code gives each threat its own PendingIntent
                            // and notification ID. Because of this, a second threat does not
                            // overwrite the extras or the notice of the first one.
                            val requestCode = Random().nextInt(Int.MAX_VALUE)
                            text = file.fileName + " " + getString(R.string.antivirus_scan_result_single_malware)
                            // The extras give FileDeleteActivity the file's name and path. The
                            // type is passed as the enum constant's name string.
                            val openActivity = Intent(this@doDownloadScan, FileDeleteActivity::class.java).apply {
                                putExtra("fileName", file.fileName)
                                putExtra("filePath", file.path)
                                putExtra("fileType", file.fileType.name)
                            }
                            intent = PendingIntent.getActivity(
                                this@doDownloadScan,
                                requestCode,
                                openActivity,
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            showNotification(this@doDownloadScan, requestCode, getString(R.string.app_name), text, intent)
                        } else {
                            text = file.fileName + " " + getString(R.string.antivirus_scan_result_single_clean)
                            intent = PendingIntent.getActivity(
                                this@doDownloadScan,
                                101206,
                                Intent(),
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            showNotification(this@doDownloadScan, 101206, getString(R.string.app_name), text, intent)
                        }
                        // The service stops only after the result notice has been posted.
                        stopSelf()
                    }
                }
            }
        }

    } catch (e: IllegalAccessException) {
        // IllegalAccessException is a subclass of Exception, so it must be caught first; the first
        // matching clause wins.
        e.printStackTrace()
        NotificationManagerCompat.from(this).cancel(null, 101202)
        avScanEngineExt.stopScan()
        stopSelf()
    } catch (e: Exception) {
        // A database or cloud failure ends the scan and its progress notice.
        e.printStackTrace()
        // Only the progress notice is removed here, and no result notice is shown.
        cancelNotification(this, 101205)
        avScanEngineExt.stopScan()
        stopSelf()
    }
}

/**
 * Scans the downloaded [target] (a File or a DocumentFile) in [service]; AvScanService passes null
 * for [unused].
 */
class DownloadScanCoroutine(private val service: AvScanService, private val target: Any, @Suppress("UNUSED_PARAMETER") unused: Any?) {
    /**
     * This delegates to the extension and ignores the unused constructor argument.
     */
    suspend fun run() = service.doDownloadScan(target)
}
