package app.ui

import app.dialog.DeviceUtils
import app.ui.WifiAnalysisMainFragment.WifiDeviceItem
import com.google.gson.Gson
import util.Analytics

object WifiAnalysis {
    /**
     * The devices the last analysis found, which WifiAnalysisItemClick stores before the devices
     * screen opens: the gateway first, then by the last part of the address, highest first.
     */
    fun scanDevices(): List<WifiDeviceItem> {
        val json = Analytics.get(null, "PrivacyManagerWifiAnalysisDevices", "PrivacyManagerCategory") as String?
            ?: return emptyList()
        val devices: ArrayList<WifiDeviceItem?> = Gson().fromJson(json, WifiDeviceListType().type)
        val gateway = DeviceUtils.getGatewayAddress()
        return devices.filterNotNull().sortedWith(compareBy<WifiDeviceItem> { it.ipAddress != gateway }.then(WifiDeviceComparator()))
    }
}
