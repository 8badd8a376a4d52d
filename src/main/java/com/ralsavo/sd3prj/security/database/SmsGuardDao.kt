/*
 * Declares Room access for SMS guard records, each one row keyed by its time and holding the
 * sender address, message text, a url and an integer category. Records go in one at a time and
 * come back by time window.
 */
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
interface SmsGuardDao
{
    @Query (value =
               "SELECT * FROM SmsGuardRecord WHERE time >= :startTime AND time <= :endTime " +
               "ORDER BY time DESC")
    // Both bounds are inclusive, newest first. A start after the end returns an empty list.
    fun getByTimeRange(startTime: Long, endTime: Long): ArrayList<SmsGuardRecord>

    @Entity (tableName = "SmsGuardRecord")
    data class SmsGuardRecord(
        @PrimaryKey @ColumnInfo (name = "time") @JvmField val time: Long,
        @ColumnInfo (name = "address") @JvmField val address: String,
        @ColumnInfo (name = "message") @JvmField val message: String,
        @ColumnInfo (name = "url") @JvmField val url: String,
        @ColumnInfo (name = "category") @JvmField val category: Int
    )

    // ABORT makes a second record with an already stored time fail instead of replacing the first,
    // so two messages logged at the same time cannot both be kept.
    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: SmsGuardRecord)

    // Deletes the listed records, matched by time.
    @Transaction
    @Delete
    fun delete(records: ArrayList<SmsGuardRecord>)
}
