/*
 * When the screen turns on or off, cancels any pending delayed screen-off alarm and tells the VPN
 * service the new interactive state. If that send throws, it schedules the delayed screen-off
 * broadcast for 15 seconds later instead. Only kind 3 does anything.
 */
package app.callback

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ralsavo.sd3prj.security.service.LCVpnService
import java.util.Date

/**
 * Kind 3 (the VPN's screen on/off): `first` is the Context, `second` the LCVpnService and `third`
 * the screen broadcast.
 */
class DispatchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            3 -> {
                val context: Context = first as Context
                val service: LCVpnService = second as LCVpnService
                val trigger: Intent = third as Intent
                // A missing alarm service ends the run before anything is cancelled or sent.
                val systemService = context.getSystemService("alarm")
                    ?: throw NullPointerException("null cannot be cast to non-null type android.app.AlarmManager")
                val manager = systemService as AlarmManager
                // Using the same action, package and request code 0 means cancel and the retry
                // both refer to one matching PendingIntent.
                val intent = Intent("com.lionic.security.SCREEN_OFF_DELAYED")
                intent.setPackage(context.packageName)
                val broadcast =
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.S
                        ) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                    )
                // Cancelling first drops any retry left by an earlier failed send.
                manager.cancel(broadcast)
                try {
                    // The service is told whether the screen is now on.
                    val interactive = "android.intent.action.SCREEN_ON" == trigger.action
                    LCVpnService.VpnCommandSender.sendCommand(service, "interactive state changed", interactive)
                } catch (th: Throwable) {
                    th.printStackTrace()
                    // The retry wakes the device 15000 ms from now, even while the device is idle.
                    manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        Date().time + 15000L,
                        broadcast
                    )
                }
            }
        }
    }
}
