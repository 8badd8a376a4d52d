/*
 * Ties the lifetime of AppLockService to the screen state: the service is restarted when the
 * screen turns on and stopped when it turns off.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralsavo.sd3prj.security.service.AppLockService
import logger.Logger

class ScreenStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null && !intent.action.isNullOrEmpty()) {
            Logger.log("onReceive() = ${intent.action}")
            val serviceIntent = Intent(context, AppLockService::class.java)
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> {
                    // Stopping first makes screen-on always bring up a fresh service instance.
                    context.stopService(serviceIntent)
                    context.startService(serviceIntent)
                }
                Intent.ACTION_SCREEN_OFF -> {
                    context.stopService(serviceIntent)
                }
            }
        }
    }
}
