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
interface AppLockDao
{
    // Rows come back newest first by time.
    @Query (value = "SELECT * FROM AppLockRecord ORDER BY time DESC")
    fun getAll(): ArrayList<AppLockRecord>

    @Entity (tableName = "AppLockRecord")
    data class AppLockRecord(
        @ColumnInfo (name = "packageName") @JvmField val packageName: String,
        @ColumnInfo (name = "pictureName") @JvmField val pictureName: String?,
        @PrimaryKey @ColumnInfo (name = "time") @JvmField val time: Long
    )

    // One row per time: a second insert with the same time fails rather than overwriting the first.
    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: AppLockRecord)

    // Deletes the listed records, matched by time.
    @Transaction
    @Delete
    fun delete(records: ArrayList<AppLockRecord>)
}
