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

@Dao
interface AppLockScheduleDao
{
    @Query (value = "select * from app_lock_schedule_table order by id")
    fun getAll(): ArrayList<AppLockSchedule>

    @Query (value = "select * from app_lock_schedule_table where package_name = :packageName order by id")
    fun findByPackage(packageName: String): ArrayList<AppLockSchedule>

    // LIKE matching: the caller must supply any % wildcards. The pattern is tested against the
    // days column as stored, not against each list entry.
    @Query (value = "select * from app_lock_schedule_table where days like :day order by id")
    fun findByDay(day: String): ArrayList<AppLockSchedule>

    // id stays null until insert, so autoGenerate assigns it. Null days, from or to are stored as
    // NULL.
    @Entity (tableName = "app_lock_schedule_table")
    data class AppLockSchedule(
        @PrimaryKey (autoGenerate = true) val id: Int?,
        @ColumnInfo (name = "package_name") val packageName: String,
        @ColumnInfo (name = "days") var days: ArrayList<Int>?,
        @ColumnInfo (name = "from_minute") var from: Int?,
        @ColumnInfo (name = "to_minute") var to: Int?
    )
    {
        // New schedule without an id; the database assigns one
        constructor(packageName: String, d: ArrayList<Int>?, f: Int?, t: Int?) :
                this(null, packageName, d, f, t)
    }

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: AppLockSchedule)

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun replaceAll(records: ArrayList<AppLockSchedule>)

    // Matches on the primary key, so a schedule whose id is still null deletes nothing.
    @Delete
    fun delete(record: AppLockSchedule)

    // Removes every schedule of the package in one statement. No matching rows is not an error.
    @Transaction
    @Query (value = "delete from app_lock_schedule_table where package_name = :packageName")
    fun deleteByPackage(packageName: String)
}
