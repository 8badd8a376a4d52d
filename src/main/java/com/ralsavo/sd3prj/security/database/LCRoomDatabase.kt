/*
 * Defines the app's Room database and builds it by hand rather than through Room's builder.
 * getInstance keeps one process-wide instance created by DatabaseFactory. The factory registers
 * the four migrations from version 1 up to 5, picks a journal mode from the device's RAM class,
 * loads the LCRoomDatabase_Impl class by reflection and initialises it. The migrations add and
 * drop tables in order, with 3 to 4 copying app-lock rows from the old Item tables into
 * AppLockSchedule and AppLockRecord.
 */
package com.ralsavo.sd3prj.security.database

import android.app.ActivityManager
import android.content.Context
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.room.DatabaseConfiguration
import androidx.room.RoomDatabase
import androidx.room.RoomDatabase.JournalMode
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.util.concurrent.Executor
import logger.Logger

abstract class LCRoomDatabase : RoomDatabase() {
    companion object {
        /**
         * Set only inside getInstance's lock; volatile so a thread passing the unlocked check sees
         * a fully built database.
         */
        @JvmField
        @Volatile
        var instance: LCRoomDatabase? = null

        @JvmField
        val factory = DatabaseFactory()

        @JvmField
        val MIGRATION_1_2 = Migration1To2()

        @JvmField
        val MIGRATION_2_3 = Migration2To3()

        @JvmField
        val MIGRATION_3_4 = Migration3To4()

        @JvmField
        val MIGRATION_4_5 = Migration4To5()

        // One database for the process, built on first use.
        @JvmStatic
        fun getInstance(context: Context): LCRoomDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two racing threads from each building a
                // database. applicationContext is passed so the singleton does not keep an
                // activity alive.
                instance ?: factory.create(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Migration from version 1 to version 2
     */
    class Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // url is the primary key, so the cache holds at most one row per url.
            database.execSQL("CREATE TABLE IF NOT EXISTS ItemCache (url TEXT NOT NULL, categoryList TEXT, time INTEGER NOT NULL, PRIMARY KEY(url))")
        }
    }

    /**
     * Migration from version 2 to version 3
     */
    class Migration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Plain DROP TABLE fails if a table is absent, so a version-2 database must contain
            // both tables for this step to succeed.
            database.execSQL("DROP TABLE ItemCallBlock")
            database.execSQL("DROP TABLE ItemCallRecord")
        }
    }

    /**
     * Migration from version 3 to version 4
     */
    class Migration3To4 : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // All old rows are read into memory first, then the new tables are created and filled
            // inside one transaction, so a failed insert rolls back every copied row.
            database.beginTransaction()
            try {
                val oldAppLockList = ArrayList<AppLockScheduleDao.AppLockSchedule>()
                var cursor = database.query("SELECT * FROM ItemAppLock")
                while (cursor.moveToNext()) {
                    // Columns are read by position. ItemAppLock's first column is taken as the
                    // package name, and each such row becomes a schedule with null days, from and
                    // to.
                    val packageName = cursor.getString(0)
                    Logger.log("$packageName" + "ItemAppLock: ")
                    oldAppLockList.add(AppLockScheduleDao.AppLockSchedule(packageName, null, null, null))
                }
                cursor = database.query("SELECT * FROM ItemAppLockSchedule")
                while (cursor.moveToNext()) {
                    // Column 0 of ItemAppLockSchedule is skipped; days, from, to and packageName
                    // are expected at indexes 1 to 4.
                    val days = cursor.getString(1)
                    val from = cursor.getInt(2)
                    val to = cursor.getInt(3)
                    val packageName = cursor.getString(4)
                    Logger.log("ItemAppLockSchedule: $days, $from, $to, $packageName")
                    oldAppLockList.add(AppLockScheduleDao.AppLockSchedule(packageName, days.toDigitList(), from, to))
                }

                val oldAppLockRecordList = ArrayList<AppLockDao.AppLockRecord>()
                cursor = database.query("SELECT * FROM ItemAppLockRecord")
                while (cursor.moveToNext()) {
                    val time = cursor.getLong(0)
                    val packageName = cursor.getString(1)
                    // The picture column may hold NULL, so it is checked before reading and kept
                    // as null.
                    val picPath: String? = if (cursor.isNull(2)) null else cursor.getString(2)
                    Logger.log("ItemAppLockRecord: $time, $packageName, $picPath")
                    oldAppLockRecordList.add(AppLockDao.AppLockRecord(packageName, picPath, time))
                }

                // from and to are quoted because they are SQL keywords. Passing null for id in the
                // insert lets SQLite assign the autoincrement value.
                database.execSQL("CREATE TABLE IF NOT EXISTS AppLockSchedule (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT NOT NULL, days TEXT, 'from' INTEGER, 'to' INTEGER)")
                val scheduleStmt =
                    database.compileStatement("INSERT INTO AppLockSchedule VALUES(null, ?,?,?,?)")
                for (item in oldAppLockList) {
                    scheduleStmt.bindString(1, item.packageName)
                    val days = item.days
                    if (days == null) {
                        scheduleStmt.bindNull(2)
                    } else {
                        // Days are written back as a bracketed, comma-joined list, so [1, 3, 5] is
                        // stored as [1,3,5].
                        scheduleStmt.bindString(2, "[" + days.joinToString(",") + "]")
                    }
                    // A null from or to is bound as SQL NULL, keeping the rows copied from
                    // ItemAppLock without a time range.
                    if (item.from == null) {
                        scheduleStmt.bindNull(3)
                    } else {
                        scheduleStmt.bindLong(3, item.from!!.toLong())
                    }
                    if (item.to == null) {
                        scheduleStmt.bindNull(4)
                    } else {
                        scheduleStmt.bindLong(4, item.to!!.toLong())
                    }
                    scheduleStmt.execute()
                }

                // time is the primary key, so two old records with the same time make the second
                // insert throw. That skips setTransactionSuccessful and rolls back the whole copy.
                database.execSQL("CREATE TABLE IF NOT EXISTS AppLockRecord (time INTEGER PRIMARY KEY NOT NULL, packageName TEXT NOT NULL, pictureName TEXT)")
                val recordStmt = database.compileStatement("INSERT INTO AppLockRecord VALUES(?,?,?)")
                for (item in oldAppLockRecordList) {
                    recordStmt.bindLong(1, item.time)
                    recordStmt.bindString(2, item.packageName)
                    val picName = item.pictureName
                    if (picName == null) {
                        recordStmt.bindNull(3)
                    } else {
                        recordStmt.bindString(3, picName)
                    }
                    recordStmt.execute()
                }
                // Marked successful only after every insert; endTransaction in finally commits in
                // that case and rolls back otherwise.
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // These drops run after the transaction has ended, and IF EXISTS keeps them from
            // failing when a table is already gone. ItemCache, created by the 1 to 2 step, is
            // removed here as well.
            database.execSQL("DROP TABLE IF EXISTS ItemAppLock")
            database.execSQL("DROP TABLE IF EXISTS ItemAppLockSchedule")
            database.execSQL("DROP TABLE IF EXISTS ItemAppLockRecord")
            database.execSQL("DROP TABLE IF EXISTS ItemCache")
            database.execSQL("DROP TABLE IF EXISTS ItemCategory")
        }

        /**
         * Keeps every digit character and skips brackets, commas and spaces, reading each digit on
         * its own. For example, [1,3] gives 1 and 3, while [12] gives 1 and 2.
         */
        private fun String.toDigitList(): ArrayList<Int> {
            val itemList = ArrayList<Int>()
            for (item in this) {
                if (item.isDigit()) itemList.add(item.digitToInt())
            }
            return itemList
        }
    }

    /**
     * Migration from version 4 to version 5
     */
    class Migration4To5 : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The composite key allows the same url at different times but rejects a repeated pair
            // of time and url.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS WebProtectionRecord" +
                        " (time INTEGER NOT NULL," +
                        " url TEXT NOT NULL," +
                        " category INTEGER NOT NULL," +
                        " PRIMARY KEY (time, url))"
            )
            database.execSQL("CREATE TABLE IF NOT EXISTS WebProtectionWhitelist (time INTEGER PRIMARY KEY NOT NULL, url TEXT NOT NULL)")
            // In both of these tables, time alone is the key, so two rows with the same time
            // conflict.
            database.execSQL("CREATE TABLE IF NOT EXISTS SmsGuardRecord (time INTEGER PRIMARY KEY NOT NULL, address TEXT NOT NULL, message TEXT NOT NULL, url TEXT NOT NULL, category INTEGER NOT NULL)")
        }
    }

    class DatabaseFactory {
        fun create(context: Context?): LCRoomDatabase {
            val migrationContainer = RoomDatabase.MigrationContainer()
            val migrationList: Array<Migration> = arrayOf(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5
            )
            val startVersions: MutableSet<Int?> = HashSet()
            val endVersions: MutableSet<Int?> = HashSet()
            for (migration in migrationList) {
                startVersions.add(migration.startVersion)
                endVersions.add(migration.endVersion)
            }
            // Registering all four lets Room chain them; for example, opening a version-2 database
            // applies 2 to 3, then 3 to 4, then 4 to 5.
            migrationContainer.addMigrations(*migrationList)
            // Checked before any use of context, so a null caller gets IllegalArgumentException
            // instead of a NullPointerException later.
            if (context == null) {
                throw IllegalArgumentException("Cannot provide null context for the database.")
            }
            val executor: Executor = ArchTaskExecutor.getIOThreadExecutor()
            val openHelperFactory = FrameworkSQLiteOpenHelperFactory()
            // Write-ahead logging unless the device reports low RAM, then truncate
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val mode = if (activityManager != null && !activityManager.isLowRamDevice) JournalMode.WRITE_AHEAD_LOGGING else JournalMode.TRUNCATE
            // Passes no callbacks, disallows main-thread queries, and hands Room the IO executor
            // for both queries and transactions.
            val configuration = DatabaseConfiguration(
                context, "LCRoomDatabase", openHelperFactory, migrationContainer, null, false, mode, executor, executor,
                false, true, false, null
            )

            // The generated implementation is looked up by class name
            val packageName = LCRoomDatabase::class.java.`package`.name
            val canonicalName = LCRoomDatabase::class.java.canonicalName
            // For LCRoomDatabase in com.ralsavo.sd3prj.security.database this yields
            // LCRoomDatabase_Impl. Any dots left from nesting become underscores.
            val implName = (if (packageName.isNotEmpty()) canonicalName.substring(packageName.length + 1) else canonicalName)
                .replace('.', '_') + "_Impl"
            // initialize is true, so the class's static setup runs on load. newInstance needs an
            // accessible no-argument constructor, and each reflection failure is rethrown as a
            // RuntimeException naming the class.
            val impl = try {
                Class.forName(
                    if (packageName.isEmpty()) implName else "$packageName.$implName",
                    true,
                    LCRoomDatabase::class.java.classLoader
                ).newInstance()
            } catch (e: ClassNotFoundException) {
                throw RuntimeException(
                    "cannot find implementation for " + LCRoomDatabase::class.java.canonicalName + ". " + implName + " does not exist"
                )
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot access the constructor" + LCRoomDatabase::class.java.canonicalName)
            } catch (e: InstantiationException) {
                throw RuntimeException("Failed to create an instance of " + LCRoomDatabase::class.java.canonicalName)
            }
            // The loaded class must extend LCRoomDatabase, or this cast throws ClassCastException.
            val database = impl as LCRoomDatabase
            // Room checks the auto migration specs and type converters, wires the executors and
            // opens the helper, as its builder does.
            database.init(configuration)
            return database
        }
    }

    /**
     * These DAO getters are implemented by the _Impl subclass that DatabaseFactory loads.
     */
    abstract fun appLockDao(): AppLockDao
    abstract fun appLockScheduleDao(): AppLockScheduleDao
    abstract fun webProtectionDao(): WebProtectionDao
    abstract fun smsGuardDao(): SmsGuardDao
    abstract fun webProtectionWhitelistDao(): WebProtectionWhitelistDao
}
