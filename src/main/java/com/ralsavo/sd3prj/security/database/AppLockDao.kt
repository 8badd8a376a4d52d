package com.ralsavo.sd3prj.security.database

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AppLockDao
{
    // Rows come back oldest first by time.
    @Query (value = "select * from app_lock_data_table order by time")
    fun getAll(): ArrayList<AppLockRecord>

    @Entity (tableName = "app_lock_data_table")
    data class AppLockRecord(
        @ColumnInfo (name = "time") val time: Long,
        @PrimaryKey @ColumnInfo (name = "package_name") val packageName: String,
        @ColumnInfo (name = "picture_name") val pictureName: String?
    )

    // One row per package: a second insert for the same package name fails rather than overwriting
    // the first.
    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: AppLockRecord)

    // Only inserts. One duplicate package name rolls back the whole list.
    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun replaceAll(records: ArrayList<AppLockRecord>)
}
