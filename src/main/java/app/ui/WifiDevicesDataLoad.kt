/*
 * On the main thread, reads the cached device list as JSON, pulls out the gateway and this device,
 * and rebuilds the adapter list with the gateway first, this device second, then the rest sorted
 * by WifiDeviceComparator. With no cached list the adapter is simply emptied.
 */
package app.ui

import app.dialog.DeviceUtils
import app.ui.WifiAnalysisMainFragment.WifiDeviceItem
import util.Analytics
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WifiDevicesDataLoad(fragment: WifiAnalysisDevicesFragment) {
    withContext(Dispatchers.Main) {
        val items: MutableList<WifiDeviceItem> = ArrayList()
        var thisDeviceItem: WifiDeviceItem? = null
        var gatewayDevice: WifiDeviceItem? = null
        val cachedDevices: String? = Analytics.getSetting(null, "PrivacyManagerWifiAnalysisDevices", "PrivacyManagerCategory") as String?
        if (cachedDevices != null) {
            val cachedItems: ArrayList<WifiDeviceItem?> =
                Gson().fromJson(cachedDevices, WifiDeviceListType().type)
            for (item in cachedItems) {
                try {
                    // A null entry throws at item!! and is skipped by the catch. The gateway check
                    // runs first, so an entry matching both becomes the gateway; if several match,
                    // the last one wins.
                    if (item!!.ipAddress == DeviceUtils.gatewayAddress) gatewayDevice = item
                    else if (fragment.isThisDevice(item.ipAddress)) thisDeviceItem = item
                    else items.add(item)
                } catch (ex: Exception) {
                    // entries that cannot be read are skipped
                }
            }
        }
        val count: Int = fragment.contentAdapter.itemCount
        fragment.contentAdapter.wifiDeviceItemList.clear()
        fragment.contentAdapter.notifyItemRangeRemoved(0, count)
        // Both rows are inserted at index 0, so the gateway ends up ahead of this device.
        if (thisDeviceItem != null) fragment.contentAdapter.wifiDeviceItemList.add(0, thisDeviceItem)
        if (gatewayDevice != null) fragment.contentAdapter.wifiDeviceItemList.add(0, gatewayDevice)
        // Fewer than two items need no sorting.
        val array = if (items.size <= 1) items.toList() else items.sortedWith(WifiDeviceComparator())
        fragment.contentAdapter.wifiDeviceItemList.addAll(array)
        fragment.contentAdapter.notifyItemRangeInserted(0, fragment.contentAdapter.itemCount)
    }
}

// The names this file reads the stored list and the gateway by
private fun Analytics.getSetting(default: Any?, key: String, category: String) = get(default, key, category)
private val DeviceUtils.gatewayAddress get() = getGatewayAddress()
