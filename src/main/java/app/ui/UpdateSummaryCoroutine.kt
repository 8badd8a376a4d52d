package app.ui

import androidx.core.content.ContextCompat
import logger.Logger
import util.Analytics
import antivirus.database.AvException
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.AvScanService
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Reads a stored preference, as util.Analytics.get does.
private fun Analytics.getPref(default: Any?, key: String, category: String) = get(default, key, category)

/**
 * Loads the scan database if needed, then fills the summary, last-check and version views from
 * stored preferences.
 */
class UpdateSummaryCoroutine(
    private val fragment: HomeFragment
) {
    suspend fun run() {
        val engine = fragment.avScanEngineExt
        // Only the read of loaded holds the engine's lock; loadDB is called outside it.
        val loaded = synchronized(engine) {
            engine.loaded
        }
        if (!loaded) {
            // Without a signature database the summary and version are still shown.
            try {
                engine.loadDB()
            } catch (e: AvException) {
                e.printStackTrace()
            }
        }
        val json = Analytics.getPref(
            null,
            "AntivirusScanSummary",
            "AntivirusCategory"
        ) as String?

        if (!json.isNullOrEmpty()) {
            val summary = try {
                Gson().fromJson<AvScanService.AvScanSummary>(json, fragment.summaryType)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            summary?.let {
                // A summary without a result list also leaves those views unchanged, whatever its
                // counts.
                it.avScanResultList?.let {
                    Logger.log(summary.toString())
                    fragment.binding.dateText.text = SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss",
                        Locale.getDefault(),
                    ).format(Date(summary.scanTime))

                    val systemCount = summary.systemCount
                    // Only -1 is shown as "-". Other values, including other negatives, are shown
                    // as numbers.
                    fragment.binding.systemCountText.text = if (systemCount == -1) "-" else "$systemCount"

                    // Only counts above 0 get the issue colour; 0 and -1 stay white.
                    val systemColorRes = if (summary.systemCount > 0) R.color.text_issue else R.color.white
                    fragment.binding.systemCountText.setTextColor(ContextCompat.getColor(fragment.requireContext(), systemColorRes))

                    val storageCount = summary.storageCount
                    fragment.binding.storageCountText.text = if (storageCount == -1) "-" else "$storageCount"
                    fragment.binding.storageCountText.setTextColor(ContextCompat.getColor(fragment.requireContext(), if (summary.storageCount > 0) R.color.text_issue else R.color.white))
                }
            }
        }

        // These two labels are updated even when no summary is stored. The cast requires the
        // stored value to be a String.
        fragment.binding.lastCheckText.text = Analytics.getPref(
            "",
            "AntivirusScanUpdateLastCheck",
            "AntivirusCategory"
        ) as String
        fragment.binding.versionText.text = Analytics.getPref(
            fragment.getString(R.string.antivirus_scan_update_version_default),
            "AntivirusScanSigPreVersion",
            "AntivirusCategory") as String
    }
}
