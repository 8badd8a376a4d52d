/*
 * Asks the VPN service to reconnect whenever a connectivity broadcast reports a change on any
 * network type other than VPN.
 */
package antivirus.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import logger.Logger.log
import com.ralsavo.sd3prj.security.service.LCVpnService

internal class ConnectivityChangeReceiver(val vpnService: LCVpnService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        log("onReceive = $intent")

        // A broadcast without this extra reads as TYPE_DUMMY, which is not TYPE_VPN, so it still
        // leads to a reconnect.
        val networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY)
        if (networkType == ConnectivityManager.TYPE_VPN) {
            return
        }

        val log = "connectivity changed"
        LCVpnService.reconnect(vpnService, log, false)
    }
}
