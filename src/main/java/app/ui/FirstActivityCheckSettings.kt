/*
 * Restarts FirstActivity's background services and scheduled jobs. The package-status service and
 * the scan and update jobs are restarted every time. The app-lock and screen on/off services start
 * only with usage-stats permission and at least one stored schedule, and the SMS service only when
 * the SMS guard check passes. Each service is stopped and then started, so an already running
 * instance is torn down and created again.
 */
package app.ui

import android.content.Intent
import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.service.AppLockService
import com.ralsavo.sd3prj.security.service.PackageStatusService
import com.ralsavo.sd3prj.security.service.ScreenOnOffService
import com.ralsavo.sd3prj.security.service.SmsService
import logger.Logger
import app.schedule.Preconditions
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao
import util.Analytics
import com.ralsavo.sd3prj.security.view.FirstActivity

/**
 * FirstActivity 설정 검증
 */
class FirstActivityCheckSettings(
    private val activity: FirstActivity
) {

    /**
     * 설정 검증
     */
    fun checkSettings() {
        // FCM 토큰 로그 출력
        Logger.log(
            "FCM Token = " + readPreference(
                null,
                "SpfsFcmId",
                "SpfsCategory"
            )
        )

        val packageStatusServiceIntent = Intent(activity, PackageStatusService::class.java)
        activity.stopService(packageStatusServiceIntent)
        activity.startService(packageStatusServiceIntent)

        // Each job is cancelled and then scheduled again, so the job that ends up scheduled is the
        // one from this call.
        Preconditions.cancel(activity, Preconditions.SCAN)
        Preconditions.scheduleScan(activity)
        Preconditions.cancel(activity, Preconditions.UPDATE)
        Preconditions.scheduleUpdate(activity)

        // The schedules are read on the calling thread and only checked for emptiness. With none
        // stored, the lock services are neither started nor stopped.
        val scheduleList = LCApplication.instance.database.appLockScheduleDao()
            .all

        // 앱 잠금 서비스 시작
        if (DeviceUtils.hasUsageStatsPermission()) {
            if (scheduleList.isNotEmpty()) {
                val appLockIntent = Intent(activity, AppLockService::class.java)
                activity.stopService(appLockIntent)
                activity.startService(appLockIntent)

                val lifeCycleIntent = Intent(activity, ScreenOnOffService::class.java)
                activity.stopService(lifeCycleIntent)
                activity.startService(lifeCycleIntent)
            }
        }

        // 문자 차단 서비스 시작
        if (DeviceUtils.isSafeBrowsingSmsGuardEnabled()) {
            val smsReceiverIntent = Intent(activity, SmsService::class.java)
            activity.stopService(smsReceiverIntent)
            activity.startService(smsReceiverIntent)
        }
    }
}

/**
 * Passes the default, key and category straight to Analytics.get.
 */
private fun readPreference(default: Any?, key: String, category: String) = Analytics.get(default, key, category)

/**
 * Lets the DAO's getAll() be read as the property all.
 */
private val AppLockScheduleDao.all get() = getAll()
