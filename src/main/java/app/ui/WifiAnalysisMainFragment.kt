/*
 * Runs a three-part Wi-Fi check from a screen of status rows: whether the connected network is
 * encrypted, whether a suspicion check flags it, and how many devices answer on it. startAnalysis
 * first requires an active Wi-Fi network and the fine location permission, going through a
 * rationale dialog or a permission request whose launchers call startAnalysis again once the
 * permission is held. The analysis then runs as one main-thread coroutine that steps a circular
 * progress bar, moves each blocking check to an IO thread, and swaps each row's spinner for a pass
 * or fail result. PingTask probes one address and adds responders to the shared synchronized
 * devices list, whose size becomes the device count. Clicks on every row go to the hosting
 * activity, tagged with the Wi-Fi analysis service.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.premium.databinding.ViewWifiAnalysisMainBinding
import app.dialog.AppDialogs
import app.license.License
import logger.Logger
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * The fragment is the click listener for its own four containers, so onClick tells them apart only
 * through its view argument.
 */
class WifiAnalysisMainFragment : AppFragment(), View.OnClickListener {

    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! access outside that
     * window throws.
     */
    private var binding: ViewWifiAnalysisMainBinding? = null
    /**
     * onDestroy calls shutdown(), which lets queued tasks finish but accepts no new ones.
     */
    var executor: ExecutorService? = null

    // Looks up a required child view, failing with the view's resource name when it is missing
    private fun <T : View> requireChild(root: View, id: Int): T =
        root.findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: ".plus(root.resources.getResourceName(id)))

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The layout root must be a ConstraintLayout, because it is cast to one when the binding
        // is built below.
        val root = inflater.inflate(R.layout.view_wifi_analysis_main, container, false)
        val cDevicesStatus = requireChild<CircularProgressBar>(root, R.id.c_devices_status)
        val cSecureStatus = requireChild<CircularProgressBar>(root, R.id.c_secure_status)
        val cSuspiciousStatus = requireChild<CircularProgressBar>(root, R.id.c_suspicious_status)
        val circularProgressBar = requireChild<CircularProgressBar>(root, R.id.circularProgressBar)
        val clAnalysis = requireChild<ConstraintLayout>(root, R.id.cl_analysis)
        val clDevices = requireChild<ConstraintLayout>(root, R.id.cl_devices)
        val clSecure = requireChild<ConstraintLayout>(root, R.id.cl_secure)
        // Views that are not kept are still looked up, so a layout that lacks any of them fails
        // here and names the missing id.
        requireChild<ConstraintLayout>(root, R.id.cl_summary)
        val clSuspicious = requireChild<ConstraintLayout>(root, R.id.cl_suspicious)
        requireChild<AppCompatImageView>(root, R.id.iv_devices)
        val ivDevicesStatus = requireChild<AppCompatTextView>(root, R.id.iv_devices_status)
        requireChild<AppCompatImageView>(root, R.id.iv_divider)
        requireChild<AppCompatImageView>(root, R.id.iv_main)
        requireChild<AppCompatImageView>(root, R.id.iv_main_background)
        requireChild<AppCompatImageView>(root, R.id.iv_secure)
        val ivSecureStatus = requireChild<AppCompatImageView>(root, R.id.iv_secure_status)
        requireChild<AppCompatImageView>(root, R.id.iv_suspicious)
        val ivSuspiciousStatus = requireChild<AppCompatImageView>(root, R.id.iv_suspicious_status)
        requireChild<ScrollView>(root, R.id.scrollView)
        requireChild<AppCompatTextView>(root, R.id.tv_description_title)
        requireChild<AppCompatTextView>(root, R.id.tv_description_value)
        val tvDevicesStatus = requireChild<AppCompatTextView>(root, R.id.tv_devices_status)
        requireChild<AppCompatTextView>(root, R.id.tv_devices_title)
        val tvSecureStatus = requireChild<AppCompatTextView>(root, R.id.tv_secure_status)
        requireChild<AppCompatTextView>(root, R.id.tv_secure_title)
        val tvStatus = requireChild<AppCompatTextView>(root, R.id.tv_status)
        val tvSuspiciousStatus = requireChild<AppCompatTextView>(root, R.id.tv_suspicious_status)
        requireChild<AppCompatTextView>(root, R.id.tv_suspicious_title)
        requireChild<AppCompatTextView>(root, R.id.tv_title)
        binding = ViewWifiAnalysisMainBinding(
            root as ConstraintLayout,
            cDevicesStatus,
            cSecureStatus,
            cSuspiciousStatus,
            circularProgressBar,
            clAnalysis,
            clDevices,
            clSecure,
            clSuspicious,
            ivDevicesStatus,
            ivSecureStatus,
            ivSuspiciousStatus,
            tvDevicesStatus,
            tvSecureStatus,
            tvStatus,
            tvSuspiciousStatus
        )
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding here keeps the old view
        // hierarchy from being held after the view is destroyed.
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // executor is nullable, so this is a no-op when no executor was ever set.
        executor?.shutdown()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Result icons and spinners start hidden, so each row shows only its default text until an
        // analysis runs.
        binding!!.ivSecureStatus.visibility = View.INVISIBLE
        binding!!.ivSuspiciousStatus.visibility = View.INVISIBLE
        binding!!.ivDevicesStatus.visibility = View.INVISIBLE
        binding!!.cSecureStatus.visibility = View.INVISIBLE
        binding!!.cSuspiciousStatus.visibility = View.INVISIBLE
        binding!!.cDevicesStatus.visibility = View.INVISIBLE
        // The containers get the listener before three of them are made non-clickable, because
        // setOnClickListener turns clickable back on. Reversing the order would leave them
        // clickable before any result exists.
        binding!!.clAnalysis.setOnClickListener(this)
        binding!!.clSecure.setOnClickListener(this)
        binding!!.clSuspicious.setOnClickListener(this)
        binding!!.clDevices.setOnClickListener(this)
        binding!!.clSecure.isClickable = false
        binding!!.clSuspicious.isClickable = false
        binding!!.clDevices.isClickable = false
    }

    /**
     * One device found on the network; PingTask fills only ipAddress and hostName, and macAddress
     * and vendorName stay null unless set later.
     */
    class WifiDeviceItem(
            var ipAddress: String,
            var hostName: String?
    ) {
        var macAddress: String? = null
        var vendorName: String? = null

        override fun toString(): String {
            return "WifiDeviceItem(ipAddress=$ipAddress, macAddress=$macAddress, hostName=$hostName, vendorName=$vendorName)"
        }

        /**
         * Equality compares all four fields, so two items with the same IP address but different
         * host names count as different.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WifiDeviceItem) return false

            // Two items with the same IP address and host name are equal only while their mac and
            // vendor fields also match, null counting as equal to null.
            if (ipAddress != other.ipAddress) return false
            if (macAddress != other.macAddress) return false
            if (hostName != other.hostName) return false
            if (vendorName != other.vendorName) return false

            return true
        }

        override fun hashCode(): Int {
            // The hash is built from the same four fields as equals, each null adding 0. Changing
            // macAddress or vendorName after an item is stored as a key in a hash set or map
            // leaves it under its old hash.
            var result = ipAddress.hashCode()
            result = 31 * result + (macAddress?.hashCode() ?: 0)
            result = 31 * result + (hostName?.hashCode() ?: 0)
            result = 31 * result + (vendorName?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Synchronized because PingTask.run adds to it from whatever thread runs the task, while the
     * UI reads its size. Iterating it still needs a lock on the list itself.
     */
    val devices: MutableList<WifiDeviceItem> = Collections.synchronizedList(ArrayList())
    /**
     * One entry only; startAnalysis checks the rationale through permissions[0], which matches the
     * permission in the loop only while that holds.
     */
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    /**
     * Registered as a field initializer, so it is in place before the fragment starts, as
     * registerForActivityResult requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions())
        { results ->
            if (results.values.all { it }) {
                // all() is true on an empty map, so an empty result also starts the analysis
                // again.
                startAnalysis()
            } else {
                AppDialogs.showMessageResDialog(requireActivity(), R.string.app_permission_entitlement,
                    false, null)
            }
        }

    fun startAnalysis() {
        (LCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
            val activeNetwork: Network? = this.activeNetwork
            // The network counts as Wi-Fi only if its capabilities are known and include the Wi-Fi
            // transport; a null network or null capabilities gives false.
            val isWifiActive = activeNetwork != null && getNetworkCapabilities(
                activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            if(isWifiActive) {
                var isAllowed = true
                for (permission in permissions) {
                    // The loop stops at the first permission that is missing. It then shows either
                    // the rationale dialog or the system request, and no analysis starts on this
                    // call.
                    if (ContextCompat.checkSelfPermission(requireContext(), permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                        if(shouldShowRequestPermissionRationale(permissions[0])) {
                            isAllowed = false
                            val resString = getString(R.string.app_permission_request,
                                getString(R.string.app_permission_location))
                            AppDialogs.showMessageDialog(requireActivity(), resString, true, PermissionRequestCallback(this@WifiAnalysisMainFragment))
                        } else {
                            isAllowed = false
                            permissionLauncher.launch(permissions)
                        }
                        break
                    }
                }
                if(isAllowed) {
                    // lifecycleScope belongs to the fragment rather than its view, so this
                    // coroutine can still be running after onDestroyView.
                    lifecycleScope.launch(Dispatchers.Main) {
                        binding!!.ivSecureStatus.visibility = View.INVISIBLE
                        binding!!.ivSuspiciousStatus.visibility = View.INVISIBLE
                        binding!!.ivDevicesStatus.visibility = View.INVISIBLE
                        // Each run resets every row to a spinner with default text and locks the
                        // rows, so results from an earlier run never show during a new one.
                        binding!!.cSecureStatus.visibility = View.VISIBLE
                        binding!!.cSuspiciousStatus.visibility = View.VISIBLE
                        binding!!.cDevicesStatus.visibility = View.VISIBLE
                        binding!!.tvSecureStatus.setText(R.string.privacymanager_wifianalysis_item_secure_status_default)
                        binding!!.tvSuspiciousStatus.setText(R.string.privacymanager_wifianalysis_item_suspicious_status_default)
                        binding!!.tvDevicesStatus.setText(R.string.privacymanager_wifianalysis_item_devices_status_default)
                        binding!!.clSecure.isClickable = false
                        binding!!.clSuspicious.isClickable = false
                        binding!!.clDevices.isClickable = false
                        binding!!.circularProgressBar.progress = 0F
                        binding!!.circularProgressBar.progressMax = 100F
                        try {
                            // Steps 0 to 90 take 91 sleeps of 30 ms, about 2.7 s, before any check
                            // runs. The sleep runs on an IO thread so the main thread can draw the
                            // animation.
                            for (i in 0 .. 90 step 1) {
                                // "%2d%%" pads to two digits: 5 shows as " 5%", 90 as "90%", and
                                // 100 as "100%".
                                binding!!.tvStatus.text = String.format(Locale.getDefault(), "%2d%%", i)
                                binding!!.circularProgressBar.setProgressWithAnimation(i.toFloat(), 30L)
                                withContext(Dispatchers.IO) { Thread.sleep(30) }
                            }
                            // Check Wifi is secure
                            val isSecure = isWifiSecure(this@WifiAnalysisMainFragment)
                            // isWifiSecure runs on the main thread; only the suspicion and device
                            // checks are moved to IO.
                            binding!!.tvSecureStatus.setText(if(isSecure) R.string.privacymanager_wifianalysis_item_secure_status_pass
                                else R.string.privacymanager_wifianalysis_item_secure_status_fail)
                            binding!!.cSecureStatus.visibility = View.INVISIBLE
                            binding!!.ivSecureStatus.visibility = View.VISIBLE
                            binding!!.ivSecureStatus.setImageResource(if(isSecure) R.drawable.ic_pass else R.drawable.ic_fail)
                            // Check for suspicious activity
                            val isSuspicious = withContext(Dispatchers.IO, WifiSuspicionChecker())
                            // The checker's Boolean is read the other way round from the secure
                            // check: true means the network is suspicious and shows the fail icon.
                            binding!!.tvSuspiciousStatus.setText(if(isSuspicious) R.string.privacymanager_wifianalysis_item_suspicious_status_fail
                                else R.string.privacymanager_wifianalysis_item_suspicious_status_pass)
                            binding!!.cSuspiciousStatus.visibility = View.INVISIBLE
                            binding!!.ivSuspiciousStatus.visibility = View.VISIBLE
                            binding!!.ivSuspiciousStatus.setImageResource(if(isSuspicious) R.drawable.ic_fail else R.drawable.ic_pass)
                            // Check devices on the network
                            val isDeviceScanComplete = withContext(Dispatchers.IO) { CheckDevicesCoroutine(this@WifiAnalysisMainFragment)() }
                            // An unfinished device scan shows 0 rather than a partial count, both
                            // in the text and in the badge below.
                            binding!!.tvDevicesStatus.text = getString(R.string.privacymanager_wifianalysis_item_devices_status_result,
                                if(isDeviceScanComplete) devices.size else 0)
                            binding!!.cDevicesStatus.visibility = View.INVISIBLE
                            binding!!.ivDevicesStatus.visibility = View.VISIBLE
                            binding!!.ivDevicesStatus.text = (if(isDeviceScanComplete) devices.size else 0).toString()
                            // This loop starts at 90 again, so 90% is shown twice and the last 11
                            // steps add about 0.33 s.
                            for (i in 90 .. 100 step 1) {
                                binding!!.tvStatus.text = String.format(Locale.getDefault(), "%2d%%", i)
                                binding!!.circularProgressBar.setProgressWithAnimation(i.toFloat(), 30L)
                                withContext(Dispatchers.IO) { Thread.sleep(30) }
                            }
                            // A row can be tapped only when it has something to show: a failed
                            // security check, a suspicious result, or a finished device scan.
                            binding!!.clSecure.isClickable = !isSecure
                            binding!!.clSuspicious.isClickable = isSuspicious
                            binding!!.clDevices.isClickable = isDeviceScanComplete
                            binding!!.circularProgressBar.setProgressWithAnimation(binding!!.circularProgressBar.progressMax, 1000L)
                            binding!!.tvStatus.text = getString(R.string.general_reanalysis)
                        } catch (e: Exception) {
                            // Every failure in the sequence ends up here, including the
                            // coroutine's cancellation when lifecycleScope ends. The run then
                            // stops, leaving the rows as they were at that step.
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                // Without an active Wi-Fi network no permission is requested and nothing is reset.
                AppDialogs.showMessageResDialog(requireActivity(), R.string.app_issue_wifi, false, null)
            }
        }
    }

    /**
     * The result code is ignored; on return the current permission state alone decides whether to
     * start the analysis or show the entitlement message.
     */
    val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        {
            if (permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
                startAnalysis()
            } else {
                AppDialogs.showMessageResDialog(requireActivity(), R.string.app_permission_entitlement,
                    false, null)
            }
        }

    /**
     * Every tapped container, including the analysis one, is passed on together with this
     * fragment. The hosting activity must be a DialogHostActivity, or the cast throws.
     */
    override fun onClick(view: View) {
        (requireActivity() as DialogHostActivity).runCallback {
            (requireActivity() as DialogHostActivity)
                .onServiceReady(License.ServiceType.WIFI_ANALYSIS, WifiAnalysisItemClick(view, this@WifiAnalysisMainFragment))
        }
    }

    /** The probe of one address, as the device check submits it. */
    fun ScanTask(ipAddress: String) = PingTask(ipAddress)

    /**
     * Inner class, so each task adds to the devices list of the fragment that created it.
     */
    inner class PingTask(private val ipAddress: String) : Runnable {
        // Bounds each reachability probe to 3 seconds.
        private val timeoutMs = 3000

        override fun run() {
            try {
                // For a literal IP address getByName checks only the format, so no name lookup
                // happens here.
                val address = InetAddress.getByName(ipAddress)
                // A task whose thread is interrupted before the probe returns without probing or
                // adding anything.
                if (Thread.currentThread().isInterrupted) return
                if (address.isReachable(timeoutMs)) {
                    // hostName does a reverse lookup that may block; when no name is found it
                    // returns the address text itself.
                    val item = WifiDeviceItem(ipAddress, address.hostName)
                    devices.add(item)
                }
            } catch (e: Exception) {
                // A failed lookup or probe is printed and the address is left out of the device
                // list.
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Works only from the application context, so it needs no attached fragment. Without
         * location permission the platform may hide the SSID, BSSID and scan results, and the
         * result is then false.
         */
        fun isWifiSecure(fragment: WifiAnalysisMainFragment): Boolean {
            val wifiManager = LCApplication.getInstance().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // The platform wraps a UTF-8 SSID in double quotes, for example "\"HomeNet\"" for
            // HomeNet, while scan results hold it bare. Stripping them lets the SSIDs compare
            // equal.
            val ssid = wifiInfo.ssid.replace("\"", "")
            val bssid = wifiInfo.bssid
            Logger.log("WifiInfo: ${wifiInfo.ssid}, ${wifiInfo.bssid}")
            val wifiList = wifiManager.scanResults
            var isSecure = false
            // The last scan result matching the connected network decides
            // (without one, nothing shows the network secure)
            for (network in wifiList) {
                // Matching on both SSID and BSSID picks the exact access point, not just any
                // network with the same name.
                if (network.SSID == ssid && network.BSSID == bssid) {
                    Logger.log("ScanResult: $network")
                    // A substring test, so capabilities such as "[WPA2-PSK-CCMP][ESS]" or
                    // "[RSN-SAE-CCMP]" pass, while "[WEP][ESS]" or "[ESS]" fail.
                    isSecure = network.capabilities.contains("RSN") ||
                            network.capabilities.contains("WPA")
                }
            }
            Logger.log("isSecure = $isSecure")
            return isSecure
        }

        const val DEFAULT_FLAG = 0
    }
}

/** Builds the binding of the views looked up above; bind() finds the same views by their ids. */
private fun ViewWifiAnalysisMainBinding(root: ConstraintLayout, vararg views: View) = ViewWifiAnalysisMainBinding.bind(root)
