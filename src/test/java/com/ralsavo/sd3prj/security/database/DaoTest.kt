/*
 * Exercises the Room DAOs of LCRoomDatabase: record ordering, which fields a delete matches on,
 * inclusive time ranges, the schedules' days column, and migration from a version 1 file. Each
 * test runs through worker because Room rejects main-thread queries. After each test the singleton
 * is closed and cleared, so the next db access opens the database again. The migration test
 * depends on that, since it must write the old file before any instance opens it.
 */
package com.ralsavo.sd3prj.security.database

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockDao.AppLockRecord
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule
import com.ralsavo.sd3prj.security.database.SmsGuardDao.SmsGuardRecord
import com.ralsavo.sd3prj.security.database.WebProtectionDao.WebProtectionRecord
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val app get() = LCApplication.getInstance()
    /**
     * A getter, so each access after closeDatabase returns the newly opened instance.
     */
    private val db get() = LCRoomDatabase.getInstance(app)

    @After
    fun closeDatabase() {
        LCRoomDatabase.instance?.close()
        // Cleared so getInstance builds a new database rather than returning a closed one.
        LCRoomDatabase.instance = null
    }

    // Room refuses the main thread, so each test runs on a worker.
    private fun worker(block: () -> Unit) {
        try {
            // get blocks until the block finishes. Unwrapping ExecutionException rethrows the
            // block's own assertion error or exception on the test thread.
            Executors.newSingleThreadExecutor().submit(block).get()
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    @Test
    fun appLockRecordsNewestFirstDeleteByTime() = worker {
        val dao = db.appLockDao()
        // With times 100, 300 and 200, getAll gives newest first: b, c, a. A second record at time
        // 100 breaks a constraint. A delete with package "x" but time 200 still removes c, so
        // deletes match on time alone.
        val records = listOf(AppLockRecord("a", null, 100), AppLockRecord("b", "b.jpg", 300), AppLockRecord("c", null, 200))
        records.forEach { dao.insert(it) }
        assertThrows(SQLiteConstraintException::class.java) { dao.insert(AppLockRecord("d", null, 100)) }
        assertEquals(listOf(records[1], records[2], records[0]), dao.getAll())
        dao.delete(arrayListOf(AppLockRecord("x", null, 200)))
        assertEquals(listOf(records[1], records[0]), dao.getAll())
    }

    @Test
    fun smsAndWebRecordsByInclusiveTimeRangeNewestFirst() = worker {
        val sms = db.smsGuardDao()
        val messages = listOf(100L, 150L, 300L, 400L).map { SmsGuardRecord(it, "555", "msg $it", "http://x/$it", 1) }
        messages.forEach { sms.insert(it) }
        // Both bounds are inclusive: 150..300 returns the records at 300 and 150, newest first.
        assertEquals(listOf(messages[2], messages[1]), sms.getByTimeRange(150, 300))
        sms.delete(arrayListOf(messages[1]))
        assertEquals(listOf(messages[2]), sms.getByTimeRange(150, 300))

        val web = db.webProtectionDao()
        val visits = listOf(WebProtectionRecord(1, 100, "a.com"), WebProtectionRecord(2, 100, "b.com"), WebProtectionRecord(3, 500, "c.com"))
        visits.forEach { web.insert(it) }
        // This record has the same time and url as visits[0] but id 9, and it adds no row: the
        // range query below still returns two records.
        web.insert(WebProtectionRecord(9, 100, "a.com"))
        // Compared as a set because two rows share time 100, so newest-first leaves their order
        // open.
        assertEquals(setOf(visits[0], visits[1]), web.getByTimeRange(0, 499).toSet())
        // An upper bound of 500 includes the record at 500, which sorts first.
        assertEquals(visits[2], web.getByTimeRange(0, 500).first())
        // Id 0 matches no row, yet the a.com record at time 100 goes, so this delete does not
        // match on id.
        web.delete(arrayListOf(WebProtectionRecord(0, 100, "a.com")))
        assertEquals(listOf(visits[2], visits[1]), web.getByTimeRange(0, 500))
    }

    @Test
    fun whitelistInsertsNewestFirstAndDeletes() = worker {
        val dao = db.webProtectionWhitelistDao()
        dao.insert(WebProtectionWhitelist("a.com", 10))
        dao.insert(WebProtectionWhitelist("b.com", 20))
        // Ordered by the second field, 20 before 10.
        assertEquals(listOf("b.com", "a.com"), dao.getAll().map { it.url })
        dao.delete(arrayListOf(WebProtectionWhitelist("b.com", 20)))
        assertEquals(listOf("a.com"), dao.getAll().map { it.url })
    }

    @Test
    fun schedulesByPackageOrDayWithDaysRoundTrip() = worker {
        val dao = db.appLockScheduleDao()
        dao.insert(AppLockSchedule("p", null, null, null))
        dao.insert(AppLockSchedule("p", arrayListOf(1, 3), 60, 120))
        dao.insert(AppLockSchedule("q", arrayListOf(2), 0, 1440))
        dao.insert(AppLockSchedule("p", arrayListOf(), null, null))
        // Reads the days column directly to see its stored form: a null list and an empty list are
        // both stored as NULL, and other lists as JSON text such as "[1,3]".
        val raw = db.openHelper.readableDatabase.query("SELECT days FROM AppLockSchedule ORDER BY id")
        val stored = (0 until raw.count).map { raw.moveToNext(); raw.getString(0) }.also { raw.close() }
        assertEquals(listOf(null, "[1,3]", "[2]", null), stored)

        // findByPackage returns the rows without days (ids 1 and 4), and the empty list of row 4
        // reads back as null. findByDay returns only the row that has days.
        val always = dao.findByPackage("p")
        assertEquals(listOf(1, 4), always.map { it.id })
        assertNull(always[1].days)
        val timed = dao.findByDay("p").single()
        assertEquals(AppLockSchedule(2, "p", arrayListOf(1, 3), 60, 120), timed)

        timed.days = arrayListOf(5)
        timed.to = 600
        // update matches on id 2, so the changed days and end time replace that row.
        dao.update(timed)
        assertEquals(listOf(timed), dao.findByDay("p"))
        dao.delete(arrayListOf(timed))
        assertEquals(emptyList<AppLockSchedule>(), dao.findByDay("p"))
        // Removes the remaining p rows 1 and 4 and leaves q.
        dao.deleteByPackage("p")
        assertEquals(listOf("q"), dao.getAll().map { it.packageName })
    }

    @Test
    fun versionOneDatabaseMigratesToFive() = worker {
        // openOrCreateDatabase does not create missing directories, so the databases folder is
        // made first.
        app.getDatabasePath("LCRoomDatabase").parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("LCRoomDatabase"), null).apply {
            for (table in listOf("ItemCallBlock (number TEXT)", "ItemCallRecord (number TEXT)", "ItemCategory (id INTEGER)",
                    "ItemAppLock (packageName TEXT)", "ItemAppLockRecord (time INTEGER, packageName TEXT, picPath TEXT)",
                    "ItemAppLockSchedule (id INTEGER, days TEXT, \"from\" INTEGER, \"to\" INTEGER, packageName TEXT)")) {
                execSQL("CREATE TABLE $table")
            }
            execSQL("INSERT INTO ItemAppLock VALUES ('a')")
            execSQL("INSERT INTO ItemAppLockSchedule VALUES (1, '[1,3]', 60, 120, 'b')")
            execSQL("INSERT INTO ItemAppLockRecord VALUES (500, 'a', 'a.jpg')")
            // Setting user_version to 1 makes the opener start migrating from version 1.
            version = 1
            close()
        }
        assertEquals(listOf(AppLockSchedule(1, "a", null, null, null)), db.appLockScheduleDao().findByPackage("a"))
        assertEquals(listOf(AppLockSchedule(2, "b", arrayListOf(1, 3), 60, 120)), db.appLockScheduleDao().findByDay("b"))
        assertEquals(listOf(AppLockRecord("a", "a.jpg", 500)), db.appLockDao().getAll())
        db.smsGuardDao().insert(SmsGuardRecord(1, "555", "m", "u", 0))
        assertEquals(5, db.openHelper.readableDatabase.version)
        val left = db.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE name LIKE 'Item%'")
        assertEquals(0, left.count)
        left.close()
    }
}
