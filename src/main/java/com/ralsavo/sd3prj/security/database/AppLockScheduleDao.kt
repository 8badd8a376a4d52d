package com.ralsavo.sd3prj.security.database

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface AppLockScheduleDao
{
    @Query (value = "SELECT * FROM AppLockSchedule")
    fun getAll(): ArrayList<AppLockSchedule>

    // The package's rows locked at all times: no days, no from, no to.
    @Query (value = "SELECT * FROM AppLockSchedule WHERE packageName = :packageName AND days IS NULL AND `from` IS NULL AND `to` IS NULL")
    fun findByPackage(packageName: String): ArrayList<AppLockSchedule>

    // The package's rows locked on some days between from and to.
    @Query (value = "SELECT * FROM AppLockSchedule WHERE packageName = :packageName AND days IS NOT NULL AND `from` IS NOT NULL AND `to` IS NOT NULL")
    fun findByDay(packageName: String): ArrayList<AppLockSchedule>

    // id stays null until insert, so autoGenerate assigns it. Null days, from or to are stored as
    // NULL, and so is an empty days list.
    @Entity (tableName = "AppLockSchedule")
    data class AppLockSchedule(
        @PrimaryKey (autoGenerate = true) @JvmField val id: Int?,
        @ColumnInfo (name = "packageName") @JvmField val packageName: String,
        @ColumnInfo (name = "days") @JvmField var days: ArrayList<Int>?,
        @ColumnInfo (name = "from") @JvmField var from: Int?,
        @ColumnInfo (name = "to") @JvmField var to: Int?
    )
    {
        // New schedule without an id; the database assigns one
        constructor(packageName: String, d: ArrayList<Int>?, f: Int?, t: Int?) :
                this(null, packageName, d, f, t)
    }

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: AppLockSchedule)

    // Matches on the primary key, so a schedule whose id is still null updates nothing.
    @Transaction
    @Update
    fun update(record: AppLockSchedule)

    // Matches on the primary key, so a schedule whose id is still null deletes nothing.
    @Delete
    fun delete(records: ArrayList<AppLockSchedule>)

    // Removes every schedule of the package in one statement. No matching rows is not an error.
    @Transaction
    @Query (value = "delete from app_lock_schedule_table where package_name = :packageName")
    fun deleteByPackage(packageName: String)
}
