/*
 * Restarts the app's background services and re-arms its scheduled jobs, typically after a trigger
 * such as boot. checkSettings always restarts the package status service and reschedules the scan
 * and update jobs, then restarts the app lock, screen, VPN and SMS services only when the stored
 * settings and permissions call for them. BootSettingsCheckCoroutine wraps checkSettings as a
 * suspend block for a coroutine launcher. The private extensions at the end are thin aliases over
 * Analytics and the schedule DAO.
 */
package app.receiver

import android.content.Context
import android.content.Intent
import android.os.Build
import app.schedule.Preconditions
import util.Analytics
import com.ralsavo.sd3prj.security.database.AppLockDao
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.service.AppLockService
import com.ralsavo.sd3prj.security.service.LCVpnService
import com.ralsavo.sd3prj.security.service.PackageStatusService
import com.ralsavo.sd3prj.security.service.ScreenOnOffService
import com.ralsavo.sd3prj.security.service.SmsService

fun checkSettings(context: Context) {
    val packageStatusServiceIntent = Intent(context, PackageStatusService::class.java)
    // Stopping before starting makes the service come up again as a fresh instance rather than
    // just receiving another start command.
    context.stopService(packageStatusServiceIntent)
    // From Android O onward, services started from the background must go through
    // startForegroundService; older versions use a plain start.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(packageStatusServiceIntent)
    } else context.startService(packageStatusServiceIntent)
    // Each job is cancelled before it is scheduled so that running this check again does not leave
    // duplicate scan or update jobs.
    Preconditions.cancel(context, Preconditions.SCAN)
    Preconditions.scheduleScan(context)
    Preconditions.cancel(context, Preconditions.UPDATE)
    Preconditions.scheduleUpdate(context)

    // Every step uses a safe call, so a missing application instance or database gives null and
    // the lock services are skipped.
    val appLockListSize: Int? = LCApplication.getInstance()?.database?.appLockScheduleDao()?.all?.size
    // The app lock and screen services start only with usage stats access and at least one
    // schedule row; null or zero rows skip both.
    if (DeviceUtils.hasUsageStatsPermission() && appLockListSize != null && appLockListSize > 0) {
        val appLockServiceIntent = Intent(context, AppLockService::class.java)
        context.stopService(appLockServiceIntent)
        context.startService(appLockServiceIntent)

        val screenOnOffServiceIntent = Intent(context, ScreenOnOffService::class.java)
        context.stopService(screenOnOffServiceIntent)
        context.startService(screenOnOffServiceIntent)
    }
    // The web protection flag is read with false as the default, so an unset preference leaves the
    // VPN off.
    if (Analytics.getPreference(false, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory") as Boolean) {
        // Any Throwable from building or starting the VPN intent is only printed, so the SMS step
        // below still runs.
        try {
            val vpnServiceIntent = Intent(context, LCVpnService::class.java)
            vpnServiceIntent.putExtra("Command", LCVpnService.VpnCommand.START)
            vpnServiceIntent.putExtra("Reason", "receiver")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(vpnServiceIntent)
            } else context.startService(vpnServiceIntent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
    if (DeviceUtils.isSafeBrowsingSmsGuardEnabled()) {
        val smsServiceIntent = Intent(context, SmsService::class.java)
        context.stopService(smsServiceIntent)
        context.startService(smsServiceIntent)
    }
}

/** [checkSettings] as the block BootReceiver runs on the IO dispatcher. */
fun BootSettingsCheckCoroutine(context: Context, completion: Continuation<*>?): suspend CoroutineScope.() -> Unit =
    { checkSettings(context) }

/**
 * Forwards to Analytics.get, with the default value as the first argument.
 */
private fun Analytics.getPreference(default: Any?, key: String, category: String) = get(default, key, category)

private val AppLockScheduleDao.all get() = getAll()
