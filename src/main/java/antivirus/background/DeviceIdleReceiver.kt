/*
 * Reacts to idle-mode broadcasts by reconnecting the VPN service only when PowerManager reports
 * that the device has left idle (Doze) mode; entering idle is only logged.
 */
package antivirus.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import logger.Logger.log
import com.ralsavo.sd3prj.security.service.LCVpnService

internal class DeviceIdleReceiver(val vpnService: LCVpnService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        log("onReceive = $intent")

        val deviceIdleManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        log("Device idle = ${deviceIdleManager.isDeviceIdleMode}")

        // Reading isDeviceIdleMode, rather than anything in the intent, is what tells leaving idle
        // apart from entering it.
        if (!deviceIdleManager.isDeviceIdleMode) {

            val log = "idle state changed"
            LCVpnService.reconnect(vpnService, log, false)
        }
    }
}
