/*
 * Receives a broadcast, logs it, and hands the context, intent and VPN service to a
 * DispatchRunnable. The runnable is submitted to a new cached thread pool, so the work runs off
 * the thread that called onReceive.
 */
package antivirus.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.callback.DispatchRunnable
import logger.Logger.log
import com.ralsavo.sd3prj.security.service.LCVpnService
import java.util.concurrent.Executors

internal class BroadcastDispatchReceiver(val vpnService: LCVpnService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        log("onReceive = $intent")

        val task: Runnable = DispatchRunnable(context, vpnService, intent, 3)
        val threadPool = Executors.newCachedThreadPool()
        threadPool.submit(task)
    }

    companion object {

        const val DEFAULT_FLAGS = 0
    }
}
