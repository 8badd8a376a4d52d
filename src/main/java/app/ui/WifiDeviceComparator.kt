/*
 * Orders devices numerically by the last dotted part of the address, highest first.
 */
package app.ui

import app.ui.WifiAnalysisMainFragment.WifiDeviceItem

class WifiDeviceComparator : Comparator<WifiDeviceItem>{
    override fun compare(item1: WifiDeviceItem, item2: WifiDeviceItem): Int = item2.ipAddress.split(".")[3].toInt() compareTo item1.ipAddress.split(".")[3].toInt()
}
