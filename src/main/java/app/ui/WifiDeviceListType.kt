/*
 * Carries the generic list type Gson needs to parse the stored device list.
 */
package app.ui

import app.ui.WifiAnalysisMainFragment.WifiDeviceItem
import com.google.gson.reflect.TypeToken

class WifiDeviceListType : TypeToken<java.util.ArrayList<WifiDeviceItem?>?>(){
}
