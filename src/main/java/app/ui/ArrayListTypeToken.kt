/*
 * Captures the generic type ArrayList<WifiDeviceItem> at runtime so Gson can deserialize JSON into
 * that list type.
 */
package app.ui

import app.ui.WifiAnalysisMainFragment.WifiDeviceItem
import com.google.gson.reflect.TypeToken

internal class ArrayListTypeToken : TypeToken<ArrayList<WifiDeviceItem>?>()
