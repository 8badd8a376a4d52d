package com.ralsavo.sd3prj.security.database

import android.app.ActivityManager
import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.ArrayDeque
import java.util.BitSet
import java.util.Collections
import java.util.concurrent.Executor
import log.Logger
import z1.l_2
import z1.o_2

abstract class LCRoomDatabase : l_2() {
    companion object {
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
    }

    /**
     * Migration from version 1 to version 2
     */
    class Migration1To2 : a2.b_2(1, 2) {
        override fun a(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE IF NOT EXISTS ItemCache (url TEXT NOT NULL, categoryList TEXT, time INTEGER NOT NULL, PRIMARY KEY(url))")
        }
    }

    /**
     * Migration from version 2 to version 3
     */
    class Migration2To3 : a2.b_2(2, 3) {
        override fun a(database: SupportSQLiteDatabase) {
            // There is no IF EXISTS, so both tables must exist or this migration throws.
            database.execSQL("DROP TABLE ItemCallBlock")
            database.execSQL("DROP TABLE ItemCallRecord")
        }
    }

    /**
     * Migration from version 3 to version 4
     */
    class Migration3To4 : a2.b_2(3, 4) {
        override fun a(database: SupportSQLiteDatabase) {
            // The copy into the new tables happens in one transaction, so a failure leaves nothing
            // half-written.
            database.beginTransaction()
            try {
                val oldAppLockList = ArrayList<AppLockScheduleDao.AppLockSchedule>()
                // SELECT * is read by position, so these indices depend on the old tables' column
                // order.
                var stmt = database.query("SELECT * FROM ItemAppLock")
                while (stmt.moveToNext()) {
                    val packageName = stmt.getString(0)
                    Logger.log("$packageName" + "ItemAppLock: ")
                    // Rows from ItemAppLock have no schedule, so days, from and to stay null.
                    oldAppLockList.add(AppLockScheduleDao.AppLockSchedule(packageName, null, null, null))
                }
                stmt = database.query("SELECT * FROM ItemAppLockSchedule")
                while (stmt.moveToNext()) {
                    val days = stmt.getString(1)
                    val from = stmt.getInt(2)
                    val to = stmt.getInt(3)
                    val packageName = stmt.getString(4)
                    Logger.log("ItemAppLockSchedule: $days, $from, $to, $packageName")
                    // The days text keeps only its digit characters: "[1,3,5]" gives [1, 3, 5].
                    oldAppLockList.add(AppLockScheduleDao.AppLockSchedule(packageName, days.toCollection(), from, to))
                }

                val oldAppLockRecordList = ArrayList<AppLockDao.AppLockRecord>()
                stmt = database.query("SELECT * FROM ItemAppLockRecord")
                while (stmt.moveToNext()) {
                    val time = stmt.getLong(0)
                    val packageName = stmt.getString(1)
                    val picPath: String? = if (stmt.isNull(2)) null else stmt.getString(2)
                    Logger.log("ItemAppLockRecord: $time, $packageName, $picPath")
                    oldAppLockRecordList.add(AppLockDao.AppLockRecord(packageName, picPath, time))
                }

                // from and to are quoted because both are SQL keywords.
                database.execSQL("CREATE TABLE IF NOT EXISTS AppLockSchedule (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT NOT NULL, days TEXT, 'from' INTEGER, 'to' INTEGER)")
                val scheduleStmt =
                    database.compileStatement("INSERT INTO AppLockSchedule VALUES(null, ?,?,?,?)")
                for (item in oldAppLockList) {
                    scheduleStmt.bindString(1, item.packageName)
                    val days = item.days
                    if (days == null) {
                        scheduleStmt.bindNull(2)
                    } else {
                        // This writes back the bracketed form: [1, 3, 5] becomes "[1,3,5]".
                        scheduleStmt.bindString(2, "[" + days.joinToString(",") + "]")
                    }
                    if (item.from == null) {
                        scheduleStmt.bindNull(3)
                    } else {
                        scheduleStmt.bindLong(3, item.from.toLong())
                    }
                    if (item.to == null) {
                        scheduleStmt.bindNull(4)
                    } else {
                        scheduleStmt.bindLong(4, item.to.toLong())
                    }
                    scheduleStmt.execute()
                }

                // time is the primary key, so two old records with the same time make execute()
                // throw and the whole copy roll back.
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
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // The drops run only after the commit; if the copy threw, the exception skips them and
            // the old tables remain.
            database.execSQL("DROP TABLE IF EXISTS ItemAppLock")
            database.execSQL("DROP TABLE IF EXISTS ItemAppLockSchedule")
            database.execSQL("DROP TABLE IF EXISTS ItemAppLockRecord")
            database.execSQL("DROP TABLE IF EXISTS ItemCache")
            database.execSQL("DROP TABLE IF EXISTS ItemCategory")
        }

        /**
         * Each digit counts as its own value, so "12" gives [1, 2].
         */
        private fun String.toCollection(): ArrayList<Int> {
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
    class Migration4To5 : a2.b_2(4, 5) {
        override fun a(database: SupportSQLiteDatabase) {
            // The key is (time, url), so one time can hold several urls.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS WebProtectionRecord" +
                        " (time INTEGER NOT NULL," +
                        " url TEXT NOT NULL," +
                        " category INTEGER NOT NULL," +
                        " PRIMARY KEY (time, url))"
            )
            // These two tables are keyed by time alone, so rows with equal times collide.
            database.execSQL("CREATE TABLE IF NOT EXISTS WebProtectionWhitelist (time INTEGER PRIMARY KEY NOT NULL, url TEXT NOT NULL)")
            database.execSQL("CREATE TABLE IF NOT EXISTS SmsGuardRecord (time INTEGER PRIMARY KEY NOT NULL, address TEXT NOT NULL, message TEXT NOT NULL, url TEXT NOT NULL, category INTEGER NOT NULL)")
        }
    }

    class DatabaseFactory {
        fun create(context: Context?): LCRoomDatabase {
            val builder = l_2.b_2()
            val migrationList: Array<a2.b_2> = arrayOf(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5
            )
            val startVersions: MutableSet<Int?> = HashSet()
            val endVersions: MutableSet<Int?> = HashSet()
            for (migration in migrationList) {
                startVersions.add(migration.a)
                endVersions.add(migration.b)
            }
            // Registers the upgrade steps 1→2 through 4→5 in order.
            builder.a(*migrationList)
            if (context == null) {
                throw IllegalArgumentException("Cannot provide null context for the database.")
            }
            val executor: Executor = k.a_2.m
            val openHelperFactory = d2.c_2()
            // Journal mode 3 unless the device reports low RAM, then 2
            val activityManager = context.getSystemService("activity") as ActivityManager?
            val journalMode = if (activityManager != null && !activityManager.isLowRamDevice) 3 else 2
            val configuration = z1.b_2(
                context, "LCRoomDatabase", openHelperFactory, builder, journalMode, executor, executor, true
            )

            // The generated implementation is looked up by class name
            val packageName = LCRoomDatabase::class.java.`package`.name
            val canonicalName = LCRoomDatabase::class.java.canonicalName
            // For LCRoomDatabase in com.ralsavo.sd3prj.security.database this yields
            // LCRoomDatabase_Impl. Any dots left from nesting become underscores.
            val implName = (if (packageName.isNotEmpty()) canonicalName.substring(packageName.length + 1) else canonicalName)
                .replace('.', '_') + "_Impl"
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
            val database = impl as l_2
            database.c = database.e(configuration)

            // Every required auto migration spec must be provided, and no other
            val requiredSpecs = database.g()
            val usedSpecs = BitSet()
            val specIterator = requiredSpecs.iterator()
            while (specIterator.hasNext()) {
                val specClass = specIterator.next() as Class<*>
                var index = -1
                // Scans from the end, so the last-provided matching spec wins.
                for (i in configuration.f.size - 1 downTo 0) {
                    if (specClass.isAssignableFrom(configuration.f[i].javaClass)) {
                        usedSpecs.set(i)
                        index = i
                        break
                    }
                }
                if (index < 0) {
                    throw IllegalArgumentException(
                        "A required auto migration spec (" + specClass.canonicalName + ") is missing in the database configuration."
                    )
                }
                database.g.put(specClass, configuration.f[index] as a2.a_2)
            }
            // Each provided spec must have been claimed by a required one, otherwise this throws.
            for (i in configuration.f.size - 1 downTo 0) {
                if (!usedSpecs.get(i)) {
                    throw IllegalArgumentException("Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder.")
                }
            }
            for (migration in database.f() as List<a2.b_2>) {
                // A migration the database declares is added only when none is already registered
                // for that start version.
                if (!Collections.unmodifiableMap(configuration.d.a).containsKey(migration.a)) {
                    configuration.d.a(migration)
                }
            }
            val unwrappedHelper = l_2.l(o_2::class.java, database.c) as o_2?
            if (unwrappedHelper != null) {
                unwrappedHelper.i = configuration
            }
            if (l_2.l(z1.a_2::class.java, database.c) as z1.a_2? != null) {
                database.d.javaClass
                throw NullPointerException()
            }
            // WAL is enabled only for journal mode 3.
            val writeAheadLogging = configuration.g == 3
            database.c.setWriteAheadLoggingEnabled(writeAheadLogging)
            database.f = null
            database.b = configuration.h
            ArrayDeque<Any>()
            database.e = false

            // Every required type converter must be provided, and no other
            val requiredConverters = database.h()
            val usedConverters = BitSet()
            for (entry in requiredConverters.entries) {
                val key = entry.key as Class<*>
                for (converterClass in entry.value as List<Class<*>>) {
                    // Scans from the end, so the last-provided converter of a matching class is
                    // used.
                    var i = configuration.e.size - 1
                    while (true) {
                        if (i < 0) {
                            i = -1
                            break
                        }
                        if (converterClass.isAssignableFrom(configuration.e[i].javaClass)) {
                            usedConverters.set(i)
                            break
                        }
                        i--
                    }
                    if (i < 0) {
                        throw IllegalArgumentException(
                            "A required type converter (" + converterClass + ") for " + key.canonicalName + " is missing in the database configuration."
                        )
                    }
                    database.j.put(converterClass, configuration.e[i])
                }
            }
            // Each provided converter must match a required one, otherwise this throws.
            for (i in configuration.e.size - 1 downTo 0) {
                if (!usedConverters.get(i)) {
                    val converter = configuration.e[i]
                    throw IllegalArgumentException(
                        "Unexpected type converter " + converter + ". Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder."
                    )
                }
            }
            return database as LCRoomDatabase
        }
    }

    abstract fun appLockRecordDao(): AppLockDao
    abstract fun appLockDao(): AppLockScheduleDao
    abstract fun itemCacheDao(): WebProtectionDao
    abstract fun protectionDao(): SmsGuardDao
    abstract fun smsGuardDao(): WebProtectionWhitelistDao
}
