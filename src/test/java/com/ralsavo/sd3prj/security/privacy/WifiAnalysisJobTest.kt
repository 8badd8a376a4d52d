/*
 * Tests the Wi-Fi analysis screen over a shadowed connection. Security follows the scan result of
 * the connected network. The neighbour table comes from a script the app runs through a system
 * property. The device list comes from a sweep around the DHCP gateway. The transport, connect and
 * neighbours helpers set the active network type, the connected network with its scan result, and
 * that table; each test calls them before the code they feed. The full run also checks the fix
 * dialog, the devices screen's Wi-Fi requirement and the order of the device list.
 */
package com.ralsavo.sd3prj.security.privacy

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.ui.WifiAnalysisDevicesFragment
import app.ui.WifiAnalysisMainFragment
import app.ui.checkSuspicious
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class WifiAnalysisJobTest : PrivacyScreens() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched again on each use, so it wraps the current test's WifiManager.
     */
    private val wifi get() = shadowOf(app.getSystemService(WifiManager::class.java))

    @After
    fun forgetNeighbours() {
        // Removes the script path that neighbours set, so the next test does not run this test's
        // table.
        System.clearProperty("security.ip.command")
    }

    private fun transport(type: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Replaces the active network's capabilities with a set that holds only the given
        // transport type.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) })
    }

    // Connected to "home" at 127.0.0.2; the scan saw it with these capabilities
    private fun connect(capabilities: String) {
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("home")
            // The SSID and BSSID match the single scan result set below, so that result describes
            // the connected network.
            shadowOf(it).setBSSID("02:00:00:00:00:01")
            shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.2"))
        })
        // The last two arguments are signal level and frequency; between tests only the
        // capabilities string varies.
        wifi.setScanResults(listOf(ShadowScanResult.newInstance("home", "02:00:00:00:00:01", capabilities, -50, 2412)))
    }

    // What `ip neigh` prints: a stand-in script the app runs in its place
    private fun neighbours(vararg lines: String, exit: Int = 0) {
        val ip = File.createTempFile("ip-neigh", ".sh").apply {
            // The quoted EOF delimiter stops the shell from expanding anything in the lines, and
            // exit sets the status the app sees.
            writeText("#!/bin/sh\ncat <<'EOF'\n${lines.joinToString("\n")}\nEOF\nexit $exit\n")
            setExecutable(true)
            deleteOnExit()
        }
        System.setProperty("security.ip.command", ip.path)
    }

    @Test
    fun analysisShowsSecurityNeighboursAndDevices() {
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        // Fine location is granted up front; without it the analysis asks for it first, as
        // refusedLocationGivesTheEntitlementMessage shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        connect("[WPA2-PSK-CCMP][ESS]")
        // the gateway is on loopback, so the sweep probes 127.0.0.1 to 127.0.0.255 only
        wifi.setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })
        // Both IPv4 entries carry the same MAC, which makes the suspicious row fail.
        neighbours("127.0.0.1 dev wlan0 lladdr 02:00:00:00:00:01 REACHABLE", "127.0.0.3 dev wlan0 lladdr 02:00:00:00:00:01 STALE")
        val activity = openDrawerRow(7)
        val fragment = activity.shown() as WifiAnalysisMainFragment
        val view = fragment.requireView()
        view.findViewById<View>(R.id.cl_analysis).performClick()
        waitUntil(120) { view.findViewById<TextView>(R.id.tv_status).text == app.getString(R.string.general_reanalysis) }
        // The device count is taken from what the sweep found, not fixed, and both the status text
        // and the list length are checked against it.
        val count = fragment.devices.size
        assertTrue(fragment.devices.all { it.ipAddress.startsWith("127.0.0.") })
        assertEquals(listOf(app.getString(R.string.privacymanager_wifianalysis_item_secure_status_pass),
            app.getString(R.string.privacymanager_wifianalysis_item_suspicious_status_fail),
            app.getString(R.string.privacymanager_wifianalysis_item_devices_status_result, count)),
            listOf(R.id.tv_secure_status, R.id.tv_suspicious_status, R.id.tv_devices_status).map { view.findViewById<TextView>(it).text.toString() })
        // a secured network leaves its row still; the suspicious one offers the Wi-Fi settings
        assertFalse(view.findViewById<View>(R.id.cl_secure).isClickable)
        view.findViewById<View>(R.id.cl_suspicious).performClick()
        ShadowLooper.idleMainLooper()
        pressInDialog(R.id.b_fix)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // the devices screen needs Wi-Fi still
        transport(NetworkCapabilities.TRANSPORT_CELLULAR)
        view.findViewById<View>(R.id.cl_devices).performClick()
        assertEquals(app.getString(R.string.app_issue_wifi), dialogMessage())
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        view.findViewById<View>(R.id.cl_devices).performClick()
        waitUntil { activity.shown() is WifiAnalysisDevicesFragment }
        val list = activity.shown().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for the full list and for its first row to be laid out before any rows are read.
        waitUntil { list.adapter!!.itemCount == count && list.findViewHolderForAdapterPosition(0) != null }
        // the gateway first, then by the address's last part, highest first: this device (.2) last
        fun row(position: Int): List<String> {
            // Scrolls and retries until the row at position has a view holder, because off-screen
            // rows have none.
            waitUntil { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }
            val item = list.findViewHolderForAdapterPosition(position)!!.itemView
            return listOf(item.findViewById<TextView>(R.id.tv_ip).text.toString(), item.findViewById<TextView>(R.id.tv_title).text.toString())
        }
        val (gateway, gatewayTitle) = row(0)
        assertEquals("127.0.0.1", gateway)
        assertTrue(gatewayTitle.endsWith(" (" + app.getString(R.string.general_gateway) + ")"))
        val (me, meTitle) = row(count - 1)
        assertEquals("127.0.0.2", me)
        assertTrue(meTitle.endsWith(" (" + app.getString(R.string.general_this_device) + ")"))
    }

    @Test
    fun withoutWifiTheNoWifiDialog() {
        // Cellular only, so the dialog appears before any permission request.
        transport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val activity = openDrawerRow(7)
        activity.shown().requireView().findViewById<View>(R.id.cl_analysis).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.app_issue_wifi), dialogMessage())
    }

    @Test
    fun refusedLocationGivesTheEntitlementMessage() {
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        val activity = openDrawerRow(7)
        activity.shown().requireView().findViewById<View>(R.id.cl_analysis).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The denial is fed back with the request code Robolectric recorded, as the system would
        // return it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.app_permission_entitlement), dialogMessage())
    }

    private fun dialogMessage() = AppDialogs.currentDialog!!.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun securityFollowsTheConnectedNetworksScanResult() {
        connect("[ESS]")
        // [ESS] alone carries no key management, so this network is not secure; a WPA-PSK-TKIP
        // entry is enough to count as secure.
        assertFalse(WifiAnalysisMainFragment.isWifiSecure(WifiAnalysisMainFragment()))
        connect("[WPA-PSK-TKIP][ESS]")
        assertTrue(WifiAnalysisMainFragment.isWifiSecure(WifiAnalysisMainFragment()))
        // no scan result of the connected network: nothing shows it secure
        wifi.setScanResults(emptyList())
        assertFalse(WifiAnalysisMainFragment.isWifiSecure(WifiAnalysisMainFragment()))
    }

    @Test
    fun suspiciousOnlyWhenOneMacHasSeveralAddresses() = runBlocking {
        // entries without a MAC don't count, nor the IPv6 ones of a dual-stack host
        neighbours("127.0.0.1 dev wlan0 lladdr 02:00:00:00:00:01 REACHABLE", "127.0.0.3 dev wlan0 lladdr 02:00:00:00:00:03 STALE",
            "127.0.0.4 dev wlan0  FAILED", "127.0.0.5 dev wlan0  FAILED", "fe80::1 dev wlan0 lladdr 02:00:00:00:00:01 router STALE")
        // In this table 02:00:00:00:00:01 has one IPv4 address plus fe80::1, and the FAILED
        // entries have no lladdr, so no MAC has two counted addresses.
        assertFalse(checkSuspicious())
        // a table that can't be read counts as nothing suspicious
        neighbours("127.0.0.1 dev wlan0 lladdr 02:00:00:00:00:01", "127.0.0.3 dev wlan0 lladdr 02:00:00:00:00:01", exit = 1)
        // Two addresses share a MAC here, but exit status 1 makes the check answer false anyway.
        assertFalse(checkSuspicious())
    }
}
