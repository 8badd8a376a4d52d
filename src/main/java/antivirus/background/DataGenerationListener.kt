/*
 * Each time mobile data connects, reads the data generation from DeviceUtils and logs it. It logs
 * a second line whenever that generation differs from the last recorded one.
 */
package antivirus.background

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import app.dialog.DeviceUtils
import logger.Logger.log

internal class DataGenerationListener : PhoneStateListener() {
    private var lastGeneration: String? = null

    override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
        if (state == TelephonyManager.DATA_CONNECTED) {
            val newGeneration = DeviceUtils.getNetworkType()
            log("Data connected generation = $newGeneration")

            val oldGeneration = lastGeneration
            // lastGeneration starts null, so the first connect always logs as new and sets it.
            if (oldGeneration == null || oldGeneration != newGeneration) {
                log("New network generation = $newGeneration")
                lastGeneration = newGeneration
            }
        }
    }
}
