package app.ui

import app.dialog.DeviceUtils
import app.ui.WifiAnalysisMainFragment.WifiDeviceItem
import util.Analytics
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WifiDevicesDataLoad(activity: WifiAnalysisDevicesFragment) {
    // The whole load, including JSON parsing, runs on the main thread.
    withContext(Dispatchers.Main) {
        val items: MutableList<WifiDeviceItem> = ArrayList()
        var thisDeviceItem: WifiDeviceItem? = null
        var gatewayDevice: WifiDeviceItem? = null
        // Null means nothing is cached, and the list ends up empty.
        val cachedDevices: String? = Analytics.getSetting(null, "PrivacyManagerWifiAnalysisDevices", "PrivacyManagerCategory") as String?
        if (cachedDevices != null) {
            val cachedItems: ArrayList<WifiDeviceItem?> =
                Gson().fromJson(cachedDevices, WifiDeviceListType().type)
            for (item1 in cachedItems) {
                try {
                    // A null entry throws on !! and is skipped by the catch. A gateway match wins
                    // over a this-device match, and a later match replaces an earlier one.
                    if (item1!!.ipAddress == DeviceUtils.gatewayAddress) gatewayDevice = item1
                    else if (activity.isThisDevice(item1.ipAddress)) thisDeviceItem = item1
                    else items.add(item1)
                } catch (ex: Exception) {
                    // entries that cannot be read are skipped
                }
            }
        }
        val count: Int = activity.contentAdapter.itemCount
        activity.contentAdapter.wifiDeviceItemList.clear()
        activity.contentAdapter.notifyItemRangeRemoved(0, count)
        if (thisDeviceItem != null) activity.contentAdapter.wifiDeviceItemList.add(0, thisDeviceItem)
        // Both go in at index 0, so the gateway is first and this device second, ahead of the
        // rest.
        if (gatewayDevice != null) activity.contentAdapter.wifiDeviceItemList.add(0, gatewayDevice)
        val array = if (items.size <= 1) items.toList() else items.sortedWith(WifiDeviceComparator())
        activity.contentAdapter.wifiDeviceItemList.addAll(array)
        activity.contentAdapter.notifyItemRangeInserted(0, activity.contentAdapter.itemCount)
    }
}

// The names this file reads the stored list and the gateway by
private fun Analytics.getSetting(default: Any?, key: String, category: String) = get(default, key, category)
private val DeviceUtils.gatewayAddress get() = getGatewayAddress()
