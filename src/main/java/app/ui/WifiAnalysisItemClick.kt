/*
 * Click callback for the Wi-Fi analysis screen that picks an action from the clicked view's ID. It
 * can start the analysis, show the secure or suspicious result dialog, or open the devices screen.
 * The devices screen opens only when the active network has Wi-Fi transport. Before it opens, the
 * fragment's device list is turned into JSON with Gson and passed to Analytics.put. Without Wi-Fi,
 * a message dialog about the Wi-Fi issue is shown instead.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import app.ui.WifiAnalysisMainFragment.WifiDeviceItem
import util.Analytics
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WifiAnalysisItemClick(private val view: View?, private val fragment: WifiAnalysisMainFragment) : () -> Unit {
    override fun invoke() {
        // A null view, or an ID that matches no branch, does nothing.
        when(view?.id) {
            R.id.cl_analysis -> {
                fragment.startAnalysis()
            }
            R.id.cl_secure -> {
                // The secure and suspicious dialogs differ only in icon, strings and the listener
                // object passed for the dialog's action.
                AppDialogs.showAnalysisResultDialog(
                    fragment.requireActivity(),
                    R.drawable.ic_wifi_secure,
                    R.string.privacymanager_wifianalysis_item_secure_title,
                    R.string.privacymanager_wifianalysis_item_secure_description,
                    WifiSettingsListener(fragment)
                )
            }
            R.id.cl_suspicious -> {
                AppDialogs.showAnalysisResultDialog(
                    fragment.requireActivity(),
                    R.drawable.ic_wifi_suspicious,
                    R.string.privacymanager_wifianalysis_item_suspicious_title,
                    R.string.privacymanager_wifianalysis_item_suspicious_description,
                    WifiSettingsCallback(fragment)
                )
            }
            R.id.cl_devices -> {
                val connManager =
                    LCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                val network = connManager.activeNetwork
                val capabilities = network?.let { connManager.getNetworkCapabilities(it) }
                // Any missing link counts as no Wi-Fi: with no active network or no capabilities
                // this is false, and the issue dialog is shown.
                val hasTransport = (
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            ?: false
                        )

                if (hasTransport) {
                    // The TypeToken keeps the list's generic element type, so Gson serializes each
                    // entry as a WifiDeviceItem.
                    val itemType = object : TypeToken<MutableList<WifiDeviceItem>>() {}.type
                    // The device list is stored as JSON for the devices screen, which reads it
                    // back when it opens.
                    val message = Gson().toJson(fragment.wifiDeviceItemList, itemType)
                    Analytics.logEvent(message, "PrivacyManagerWifiAnalysisDevices", "PrivacyManagerCategory")
                    fragment.replaceFragment(WifiAnalysisDevicesFragment(), false)
                } else {
                    AppDialogs.showMessageResDialog(fragment.requireActivity(), R.string.app_issue_wifi, false, null)
                }

            }
        }
    }
}

// The devices the analysis found, stored as a preference value
private val WifiAnalysisMainFragment.wifiDeviceItemList get() = devices
/**
 * Forwards to Analytics.put with the same argument order.
 */
private fun Analytics.logEvent(value: Any?, key: String, category: String) = put(value, key, category)
