package com.ralsavo.sd3prj.security.service

import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.view.AppLockBlockActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import notification.NotificationHelper
import util.Analytics
import java.util.Calendar

class AppLockService : Service() {
    val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)
    lateinit var appContext : Context
    lateinit var database : LCRoomDatabase
    lateinit var homePackageName : String
    lateinit var pendingPackageName : String

    companion object {
        const val flags = 0

        /**
         * Whether [packageName] is locked at [now]. Its rows with days and a time range, if it has
         * any, lock it only within them; otherwise a row with neither locks it at all times. Days
         * count from Sunday = 0, times are minutes of the day, and a range whose end is before its
         * start runs past midnight into the next day.
         */
        fun isLocked(dao: AppLockScheduleDao, packageName: String, now: Calendar): Boolean {
            val ranges = dao.findByDay(packageName)
            if (ranges.isEmpty()) return dao.findByPackage(packageName).isNotEmpty()
            val day = now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
            val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            return ranges.any {
                val days = it.days!!
                val from = it.from!!
                val to = it.to!!
                if (from <= to) day in days && minute >= from && minute < to
                else (day in days && minute >= from) || ((day + 6) % 7 in days && minute < to)
            }
        }
    }


    override fun onCreate() {
        super.onCreate()
        startForeground(900001, NotificationHelper.foregroundNotification(this).build())

        appContext = LCApplication.getInstance().applicationContext
        database = LCApplication.getInstance().database

        val resolveInfo: ResolveInfo?
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        resolveInfo = LCApplication.getInstance().packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        this.homePackageName = resolveInfo!!.activityInfo.packageName
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        job.cancel(null)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // One worker per service, however often it is started.
        if (job.children.any()) return START_STICKY
        scope.launch {
            withContext(Dispatchers.IO) {
                watchForegroundApp()
            }
        }

        return START_STICKY
    }

    /**
     * The worker: every half second, reads which app came to the front since the last look and
     * hands it to onForeground when it is another one than before.
     */
    private suspend fun watchForegroundApp() {
        val usageStatsManager = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        var since = System.currentTimeMillis()
        var shown = ""
        while (job.isActive) {
            val now = System.currentTimeMillis()
            val events = usageStatsManager.queryEvents(since, now)
            val event = UsageEvents.Event()
            var foreground = shown
            while (events.getNextEvent(event)) {
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) foreground = event.packageName
            }
            since = now
            if (foreground != shown) {
                shown = foreground
                onForeground(foreground)
            }
            delay(500)
        }
    }

    /**
     * Starts the lock screen over [foreground] when it is locked now, unless it is the app just
     * unlocked. Any other app coming up (home included) ends that pass, so the next visit is locked
     * again. This app's own screens change nothing.
     */
    fun onForeground(foreground: String) {
        if (foreground == packageName) return
        val passPackage = Analytics.get("", "PrivacyManagerAppLockPassPkg", "PrivacyManagerCategory")
        if (foreground == passPackage) return
        Analytics.remove("PrivacyManagerAppLockPassPkg", "PrivacyManagerCategory")
        if (foreground != homePackageName && isLocked(database.appLockScheduleDao(), foreground, Calendar.getInstance())) {
            startActivity(
                Intent(this, AppLockBlockActivity::class.java)
                    .putExtra("packageName", foreground)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
