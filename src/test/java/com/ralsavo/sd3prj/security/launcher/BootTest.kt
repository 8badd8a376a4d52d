/*
 * Each test stores settings in the Room database, in Analytics and in the secure settings, then
 * hands one broadcast to a new BootReceiver. receive waits until the receiver's own coroutine
 * scope has no running job, then takes every service started on the shadow application, in start
 * order. The tests compare the services' simple class names and count the alarms the AlarmManager
 * shadow holds.
 */
package com.ralsavo.sd3prj.security.launcher

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Intent
import android.provider.Settings
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockDao.AppLockRecord
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.receiver.BootReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import util.Analytics
import kotlin.concurrent.thread

/** A boot (or an update of the app) starts again what the settings ask for, and nothing else. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app get() = LCApplication.instance

    @Before
    fun usageAccess() {
        // Usage stats are allowed for this app's uid and package in the AppOpsManager shadow, so
        // every test runs with usage access.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
    }

    @After
    fun closeDatabase() {
        LCRoomDatabase.instance?.close()
        // Nulling the singleton as well as closing it makes the next test open a new database
        // instead of the closed one.
        LCRoomDatabase.instance = null
    }

    // The services started once the receiver's work has ended
    private fun receive(action: String): List<Intent> {
        val receiver = BootReceiver()
        receiver.onReceive(app, Intent(action))
        // The scope is read by reflection: its Job has the work that onReceive launched as its
        // children.
        val scope = BootReceiver::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(receiver) as CoroutineScope
        // At most 500 rounds of 10 ms each, about five seconds, and each round idles the main
        // looper. A timeout is not an error here; the asserts decide.
        for (i in 0 until 500) {
            if (scope.coroutineContext[Job]!!.children.none()) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // Each nextStartedService call removes one intent and returns null once none is left,
        // which ends the sequence.
        return generateSequence { shadowOf(app).nextStartedService }.toList()
    }

    private fun List<Intent>.names() = map { it.component!!.className.substringAfterLast('.') }

    @Test
    fun bootRestoresWhatTheSettingsAskFor() {
        // The insert runs on a separate thread, and join waits for it, since Room by default
        // refuses queries on the main thread.
        thread { app.database.appLockScheduleDao().insert(AppLockSchedule("com.example.mail", null, null, null)) }.join()
        Analytics.put(true, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory")
        Analytics.put(true, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory")
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/com.ralsavo.sd3prj.security.service.UrlFilterAccessibilityService")
        Analytics.put(true, "AntivirusScanScheduleOnTime", "AntivirusCategory")
        Analytics.put("1,1,1,1,1,1,1,3,0", "AntivirusScanScheduleTime", "AntivirusCategory")
        Analytics.put(true, "AntivirusScanUpdate", "AntivirusCategory")

        val started = receive("android.intent.action.BOOT_COMPLETED")
        assertEquals(listOf("PackageStatusService", "AppLockService", "ScreenOnOffService", "LCVpnService", "SmsService"), started.names())
        // started[3] is LCVpnService, whose intent must name the receiver as its reason.
        assertEquals("receiver", started[3].getStringExtra("Reason"))
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun lockRecordsWithoutLockedAppsStartNoAppLock() {
        // an intruder picture's record is no locked app
        thread { app.database.appLockDao().insert(AppLockRecord("com.example.mail", "p.jpg", 1L)) }.join()
        assertEquals(listOf("PackageStatusService"), receive(Intent.ACTION_MY_PACKAGE_REPLACED).names())
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        // other broadcasts start nothing
        assertEquals(listOf<String>(), receive(Intent.ACTION_SCREEN_ON).names())
    }
}
