/*
 * Checks what starting the application leaves behind: two quiet notification channels, a log file
 * that Logger writes to, and a Room database holding the expected tables. It also checks that the
 * crash handler logs a crash and then hands it to the previous default handler. After each test
 * the database singleton is closed and cleared, so the next test's application opens it afresh.
 */
package com.ralsavo.sd3prj.security

import android.app.NotificationManager
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import crash.CrashHandler
import logger.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = LCApplication.getInstance()
    private val logFile get() = File(app.filesDir, "log/lionic-security.txt")

    @After
    fun closeDatabase() {
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    @Test
    fun startCreatesChannelsLogAndDatabase() {
        val nm = app.getSystemService(NotificationManager::class.java)
        for (id in listOf("LIONIC_NOTIFY", "LIONIC_SERVICE")) {
            val channel = nm.getNotificationChannel(id)
            assertEquals(app.getString(R.string.app_name), channel.name)
            // Both badges and vibration must be off on each channel.
            assertFalse(channel.canShowBadge() || channel.shouldVibrate())
        }

        Logger.info("started up")
        // The file is read straight after the call, so the line must already be written by then,
        // with a "Security: " prefix.
        assertTrue(logFile.readText().contains("Security: started up"))

        assertSame(app.database, LCRoomDatabase.getInstance(app))
        val cursor = app.database.openHelper.readableDatabase
            .query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE '%_metadata' AND name NOT IN ('room_master_table', 'sqlite_sequence') ORDER BY name")
        val tables = generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        cursor.close()
        assertEquals(listOf("AppLockRecord", "AppLockSchedule", "SmsGuardRecord", "WebProtectionRecord", "WebProtectionWhitelist"), tables)
    }

    @Test
    fun crashHandlerLogsAndHandsOn() {
        var handed: Throwable? = null
        // This handler is set before the CrashHandler is built, so it is in place whenever
        // CrashHandler looks up the handler it passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        val crash = IllegalStateException("boom at start")
        CrashHandler(app).uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handed)
        assertTrue(logFile.readText().contains("boom at start"))
    }
}
