package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import util.Analytics
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.service.AvScanService
import com.ralsavo.sd3prj.security.view.WebViewActivity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.ralsavo.sd3prj.security.api.Cloud

// Reads a stored preference, as util.Analytics.get does.
private fun Analytics.getPref(default: Any?, key: String, category: String) = get(default, key, category)

private val CredentialFET.isExpired get() = isExpired()

// A fragment's context is its activity.
private fun AppDialogs.showMessageResDialog(context: Context, @StringRes message: Int, showNegative: Boolean, listener: AppDialogs.DialogAction?) =
    showMessageResDialog(context as Activity, message, showNegative, listener)

/**
 * Click action for the Scan, Summary, Settings and Statistics views.
 *
 * - Scan: launches DoNormalScanCoroutine.
 * - Summary: pushes AvScanResultFragment if the stored summary has results,
 *            otherwise an "all clean" message.
 * - Settings: opens AntivirusSettingsFragment.
 * - Statistics: opens the statistics web page.
 */
class HomeCardClickAction(
    private val view: View?,
    private val fragment: HomeFragment,
): () -> Unit {
    override fun invoke() {
        // A null view or any other id does nothing.
        when (view?.id) {
            R.id.cl_scan -> {
                // The scan runs in the fragment's lifecycleScope, so it is cancelled when that
                // lifecycle is destroyed.
                fragment.lifecycleScope.launch(Dispatchers.Main) {
                    DoNormalScanCoroutine(fragment).run()
                }
            }

            R.id.cl_summary -> {
                val avScanEngine = fragment.avScanEngineExt
                // Summary, Settings and Statistics are refused with a toast while the engine is
                // querying. Scan is not checked here.
                if (avScanEngine.isQuerying()) {
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.antivirus_scan_scanning,
                        Toast.LENGTH_LONG,
                    ).show()
                    return
                }
                val json = Analytics.getPref(
                    null,
                    "AntivirusScanSummary",
                    "AntivirusCategory"
                ) as String?

                if (json.isNullOrEmpty()) {
                    // With no stored summary nothing is shown at all. A summary that fails to
                    // parse still shows the clean message.
                    return
                }

                // A parse failure becomes null and is treated as a clean result.
                val avScanSummary = try {
                    Gson().fromJson<AvScanService.AvScanSummary>(json, fragment.summaryType)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // && binds tighter than ||. The result is clean when the summary is null or both
                // counts are zero or below, which includes -1.
                if (avScanSummary == null || avScanSummary.systemCount <= 0 && avScanSummary.storageCount <= 0) {
                    AppDialogs.showMessageResDialog(
                        fragment.requireContext(),
                        R.string.antivirus_scan_result_multiple_clean,
                        false,
                        null,
                    )
                } else {
                    val avScanResultList = avScanSummary.avScanResultList
                    // Positive counts with a missing or empty result list are still reported as
                    // clean.
                    if (avScanResultList == null || avScanResultList.isEmpty()) {
                        AppDialogs.showMessageResDialog(
                            fragment.requireContext(),
                            R.string.antivirus_scan_result_multiple_clean,
                            false,
                            null,
                        )
                    } else {
                        fragment.replaceFragment(
                            AvScanResultFragment(),
                            true,
                        )
                    }
                }

            }

            R.id.b_settings -> {
                val avScanEngine = fragment.avScanEngineExt
                if (avScanEngine.isQuerying()) {
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.antivirus_scan_scanning,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    fragment.replaceFragment(
                        AntivirusSettingsFragment(),
                        true
                    )
                }
            }

            R.id.b_statistics -> {
                val avScanEngine = fragment.avScanEngineExt
                if (avScanEngine.isQuerying()) {
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.antivirus_scan_scanning,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    val credential = CredentialFET.getInstance()
                    // A missing or expired credential opens nothing and shows no message.
                    if (credential == null || credential.isExpired) {
                        return
                    }
                    var url = Cloud.url("https://portal.example/scs/?p=csp/3.0/statistics&op=show")

                    url += "&model=AAV-L01-003"
                    url += "&devid=${DeviceUtils.getEncryptedDeviceId()}"
                    url += "&uid=${credential.uid}"

                    var ticket = ""
                    if (credential.ticket.isNotEmpty()) {
                        ticket = "&token=" + credential.ticket
                    }
                    url += ticket
                    val intent = Intent(fragment.requireContext(), WebViewActivity::class.java)
                    intent.putExtra("url", url)
                    // If WebViewActivity is already in the task, the activities above it are
                    // cleared rather than a new copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    fragment.startActivity(intent)
                }
            }
        }
    }
}
