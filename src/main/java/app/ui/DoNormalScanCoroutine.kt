/*
 * Runs one antivirus scan for a HomeFragment and shows its progress and outcome. The private
 * extensions give the engine the names used here. doNormalScan loads the database if needed and
 * refuses to start while the engine is querying or updating. It asks once for cloud-scan consent,
 * runs the scan with two callbacks that drive the progress bar and status text, then stores a JSON
 * summary and either opens the results fragment or shows a clean message. DoNormalScanCoroutine
 * wraps it so that an AvException ends in a failure toast.
 */
package app.ui

import android.content.DialogInterface
import android.view.WindowManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.AvScanService
import com.google.gson.Gson
import app.dialog.AppDialogs
import app.dialog.AppDialogs.DialogAction
import app.dialog.DeviceUtils
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import util.Analytics
import av.scan.AvScanFile
import av.scan.AvScanResult
import android.content.Context
import antivirus.database.AvException
import antivirus.database.AvScanEngine

// The engine under the names this scan uses.
private val AvScanEngine.querying get() = isQuerying()
private val AvScanEngine.updating get() = isUpdating()
private val AvScanEngine.finished get() = isFinished()
private val AvScanEngine.scanFiles get() = results
private suspend fun AvScanEngine.awaitLoadDB() = loadDB()
private suspend fun AvScanEngine.awaitAvScan(context: Context, cloud: Boolean, listApps: Boolean, storage: Boolean, onParsing: ScanParsingCallback?, onResult: (List<AvScanResult>) -> Unit) =
    runScan(context, cloud, listApps, storage, onParsing, onResult)
private val AvScanResult.threat get() = isThreat()

/**
 * Every UI step here uses the fragment's binding and activity, so it runs while the fragment is
 * attached. Each return before the try leaves the screen untouched.
 */
@Suppress("unchecked_cast")
private suspend fun HomeFragment.doNormalScan() {
    val avScan = avScanEngineExt
    var loaded = false
    // The loaded flag is read under the engine's monitor, the same lock used later for scanFiles
    // and stopRequested.
    synchronized(avScan) {
        loaded = avScan.loaded
    }
    if (!loaded) {
        // This load happens outside the try below, so its AvException reaches
        // DoNormalScanCoroutine.run rather than the local catch.
        avScan.awaitLoadDB()
    }
    // The busy checks run after the load, and a busy engine only produces a toast.
    if (avScan.querying) {
        Toast.makeText(context, R.string.antivirus_scan_scanning, Toast.LENGTH_LONG).show()
        return
    }
    if (avScan.updating) {
        Toast.makeText(context, R.string.antivirus_scan_updating, Toast.LENGTH_LONG).show()
        return
    }

    val enableCloudFromPref = Analytics.get(true, "AntivirusScanCloud", "AntivirusCategory") as Boolean
    // Cloud scanning needs both the preference and a network connection.
    val enableCloudFromNetwork = enableCloudFromPref && DeviceUtils.isNetworkConnected(false)
    val agreeCloud = Analytics.get(false, "AntivirusScanCloudAgree", "AntivirusCategory") as Boolean
    // Without stored consent, the scan stops here and the dialog decides. Positive stores consent,
    // and any other button turns the cloud preference off. Either way, this check no longer shows
    // the dialog when the scan button is clicked again.
    if (enableCloudFromNetwork && !agreeCloud) {
        AppDialogs.showCloudScanDialog(requireActivity(), object : DialogAction {
            override fun onResult(vararg extra: Any?) {
                // extra[0] is compared with the dialog button constants.
                when (extra[0]) {
                    DialogInterface.BUTTON_POSITIVE -> Analytics.put(true, "AntivirusScanCloudAgree", "AntivirusCategory")
                    else -> Analytics.put(false, "AntivirusScanCloud", "AntivirusCategory")
                }
                binding.scanButton.callOnClick()
            }
        })
        return
    }

    // The start time goes into the stored summary.
    val startTime = System.currentTimeMillis()
    val enableScanSystemFromPref = Analytics.get(true, "AntivirusScanSystem", "AntivirusCategory") as Boolean
    val enableScanDataFromPref = Analytics.get(false, "AntivirusScanData", "AntivirusCategory") as Boolean
    // Keeps the display awake while the scan runs.
    requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    try {
        binding.circularProgressBar.progress = 0F
        binding.circularProgressBar.indeterminateMode = true
        var parsedCount = 0
        binding.statusText.setText(R.string.antivirus_scan_main_progress_status_parsing)
        // Progress callback. It sets the bar's maximum from the engine's scanFiles and leaves
        // indeterminate mode. The percentage is the results count over that maximum times 100,
        // truncated. For example, 1 of 200 gives 0, shown as " 0%" because %2d pads to two places.
        fun onProgress(data: List<*>) {
            val scanFiles = synchronized(avScan) {
                avScan.scanFiles
            }
            binding.circularProgressBar.progressMax = scanFiles.size.toFloat()
            binding.circularProgressBar.indeterminateMode = false
            // Once the engine reports finished, the completion branch below sets the final
            // display.
            if (avScan.finished)
                return
            val progress = avScan.getResults().size.toFloat()
            binding.circularProgressBar.setProgressWithAnimation(progress, 500)
            binding.statusText.text = String.format(Locale.getDefault(), "%2d%%" + getString(R.string.antivirus_scan_main_progress_status_ongoing), (progress / binding.circularProgressBar.progressMax * 100).toInt())
        }
        fun onParsing(content: AvScanFile) {
            // Counts parsed files in parsedCount and shows the running count before the parsing
            // text.
            binding.statusText.text = "" + (++parsedCount) + " " + getString(R.string.antivirus_scan_main_progress_status_parsing)
        }
        // The system preference is passed as listApps and the data preference as storage.
        avScan.awaitAvScan(requireContext(), enableCloudFromNetwork, enableScanSystemFromPref, enableScanDataFromPref, ::onParsing, ::onProgress)
        // A stop request takes precedence over a finished scan and resets the view to ready.
        if (synchronized(avScan) { avScan.stopRequested }) {
            binding.circularProgressBar.progress = 0F
            binding.circularProgressBar.indeterminateMode = false
            binding.statusText.setText(R.string.antivirus_scan_main_progress_status_ready)
        } else if (avScan.finished) {
            binding.circularProgressBar.setProgressWithAnimation(binding.circularProgressBar.progressMax, 500)
            binding.statusText.text = "100%" + getString(R.string.antivirus_scan_main_progress_status_ongoing)
            Logger.log("==========Scanned finish==========")
            // A count of -1 marks a category that was not scanned
            var infectedPackageTotal = if (Analytics.get(true, "AntivirusScanSystem", "AntivirusCategory") as Boolean) 0 else -1
            var infectedPathTotal = if (Analytics.get(false, "AntivirusScanData", "AntivirusCategory") as Boolean) 0 else -1
            val threatsDetail = ArrayList<AvScanResult>()
            for (r in avScan.getResults()) {
                if (r.threat) {
                    Logger.log(r.toString())
                    threatsDetail.add(r)
                    // Any threat that is not PACKAGE_INFO is counted as a path. For example, with
                    // system scanning on and two package threats, infectedPackageTotal ends at 2.
                    if (r.avScanFile.fileType == AvScanFile.FileType.PACKAGE_INFO)
                        infectedPackageTotal++
                    else
                        infectedPathTotal++
                }
            }
            val summary = AvScanService.AvScanSummary(startTime, infectedPackageTotal, infectedPathTotal, threatsDetail)
            val strSummary = Gson().toJson(summary, itemType)
            // The summary is saved as JSON under AntivirusScanSummary, in the same category as the
            // scan preferences.
            Analytics.put(strSummary, "AntivirusScanSummary", "AntivirusCategory")
            if (threatsDetail.size > 0) {
                replaceFragment(AvScanResultFragment(), true)
            } else {
                // Cleanup runs on the Default dispatcher within the fragment's lifecycleScope,
                // while the clean dialog is shown.
                lifecycleScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.Default) {
                        cleanupScanResults(requireActivity())
                    }
                }
                AppDialogs.showMessageResDialog(
                    requireActivity(),
                    R.string.antivirus_scan_result_multiple_clean,
                    false,
                    object : DialogAction {
                        // Closing the clean dialog animates the bar back to zero and restores the
                        // ready text.
                        override fun onResult(vararg extra: Any?) {
                            binding.circularProgressBar.setProgressWithAnimation(0F, 500)
                            binding.statusText.setText(R.string.antivirus_scan_main_progress_status_ready)
                        }
                    }
                )
            }
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation is caught before the general handler, so it shows no failure
        // toast and does not reset the views.
        e.printStackTrace()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, R.string.antivirus_scan_scanning_fail, Toast.LENGTH_LONG).show()
        // A NullPointerException while resetting the views is swallowed, so the failure path ends
        // after the toast.
        try {
            binding.circularProgressBar.setProgressWithAnimation(0F, 500)
            binding.statusText.setText(R.string.antivirus_scan_main_progress_status_ready)
        } catch (e1: NullPointerException) {
        }
    }
}

/**
 * The home screen's scan. A database that cannot be loaded ends it with the failure message.
 */
class DoNormalScanCoroutine(private val fragment: HomeFragment) {
    /**
     * Entry point. It catches only AvException, such as one thrown by the database load that runs
     * before doNormalScan's own try.
     */
    suspend fun run() {
        try {
            fragment.doNormalScan()
        } catch (e: AvException) {
            e.printStackTrace()
            Toast.makeText(fragment.context, R.string.antivirus_scan_scanning_fail, Toast.LENGTH_LONG).show()
        }
    }
}
