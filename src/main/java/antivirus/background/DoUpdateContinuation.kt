/*
 * Runs one antivirus signature update inside AvUpdateService and reports it through notifications.
 * It stamps the check time, shows a download notification, and makes sure there is an unexpired
 * CredentialSCS, refreshing it once if needed. With a credential, it downloads the signature,
 * applies the downloaded avraw file to AvScanEngine when the version changed, and shows a fail,
 * no-need or finish result. Both credential outcomes end with finishUpdate() and then stopSelf().
 */
package antivirus.background

import android.app.PendingIntent
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import androidx.core.app.NotificationManagerCompat
import logger.Logger.log
import antivirus.database.AvScanEngine
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import com.ralsavo.sd3prj.security.service.AvUpdateService
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.Analytics

// The AntivirusCategory strings this update keeps: a String is the value saved, or the default read.
private fun String.savePreferences(key: String, category: String) = Analytics.put(this, key, category)

private fun String.loadPreferences(key: String, category: String) = Analytics.get(this, key, category)

private val CredentialSCS.isExpired get() = isExpired()

suspend fun AvUpdateService.doUpdate() {
    val time = System.currentTimeMillis()
    val lastCheck = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(time))
    lastCheck.savePreferences("AntivirusScanUpdateLastCheck", "AntivirusCategory")

    // Cancelling both ids first removes any download or result notification left from an earlier
    // run.
    cancelNotification(101210)
    cancelNotification(101211)

    // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is passed
    // there.
    val pendingIntent = if (SDK_INT >= android.os.Build.VERSION_CODES.S) {
        PendingIntent.getActivity(this, 101210, Intent(), PendingIntent.FLAG_IMMUTABLE)
    } else {
        PendingIntent.getActivity(this, 101210, Intent(), PendingIntent.FLAG_UPDATE_CURRENT)
    }
    val builder = createNotificationBuilder(R.string.antivirus_scan_update_status_download, pendingIntent)
    // Id 101210 is reused by the progress updates below and by the cancel once the download ends.
    showNotification(101210, builder)

    var credential = CredentialSCS.getInstance()

    // A failed refresh leaves credential as it was, so the next check still finds it null or
    // expired and ends the update with a fail result.
    if (credential == null || credential.isExpired) {
        val refreshed = APIService.getSCSToken()
        if (refreshed) {
            credential = CredentialSCS.getInstance()
        }
    }

    if (credential == null || credential.isExpired) {
        showResult(R.string.antivirus_scan_update_result_fail, pendingIntent)
        finishUpdate()
        stopSelf()

    } else {
        // 업데이트 파일 다운로드
        var counter = 0
        val oldVersion = "0000000000".loadPreferences("AntivirusScanSigPreVersion", "AntivirusCategory") as String
        // The callback takes progress from pr[1] and applies it on the main thread. counter
        // follows every new value, but the title is rebuilt only at multiples of 5: 7 then 10
        // notifies at 10, a repeated 10 is skipped, and 11 only moves counter.
        var newVersion: String? = APIService.getSignature(oldVersion) { pr ->
            val progress = pr[1] as Int
            scope.launch(Dispatchers.Main) {
                if (progress != counter) {
                    // Notification 업데이트 주기 5%
                    if (progress.rem(5) == 0) {
                        val title = getString(R.string.antivirus_scan_update_status_download) + progress.toString()
                        builder.setContentTitle(title)
                        builder.setContentIntent(null)
                        val notification = builder.build()
                        val notificationCompat = NotificationManagerCompat.from(this@doUpdate)
                        notificationCompat.notify(101210, notification)
                    }
                    counter = progress
                }
            }
            Unit
        }
        log("Signature version: Pre = $oldVersion, New = $newVersion")

        // A null or empty result, or one equal to oldVersion, skips the engine; the result branch
        // below then shows fail or no-need.
        if (newVersion.isNullOrEmpty() || newVersion == oldVersion) {
            // 적용할 새 시그니처 없음
        } else {
            try {
                val engine = AvScanEngine.getInstance(this)
                val inputstream: FileInputStream = openFileInput("avraw")
                // Setting newVersion to null makes the final branch show the fail result.
                val isOK = engine.updateDatabase(inputstream)
                if (!isOK) {
                    newVersion = null
                } else {
                    // Copying the stored new version into SigPreVersion makes it the oldVersion
                    // sent on the next run.
                    val signature = "0000000000".loadPreferences("AntivirusScanSigNewVersion", "AntivirusCategory") as String
                    signature.savePreferences("AntivirusScanSigPreVersion", "AntivirusCategory")
                }

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                newVersion = null
            } finally {
                // The finally block deletes avraw on success, on a false result, and on any
                // exception, including exceptions not caught here.
                File(filesDir, "avraw").delete()
            }
        }

        cancelNotification(101210)
        // This second PendingIntent opens the app's launch activity, so tapping the result
        // notification starts the app.
        val nextTimeIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = if (SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 101211, nextTimeIntent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(this, 101211, nextTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        if (newVersion.isNullOrEmpty()) {
            showResult(R.string.antivirus_scan_update_result_fail, pendingIntent)
        } else if (newVersion == oldVersion) {
            showResult(R.string.antivirus_scan_update_result_no_need, pendingIntent)
        } else {
            showResult(R.string.antivirus_scan_update_result_finish, pendingIntent)
        }

        finishUpdate()
        stopSelf()
    }
}
