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
interface SmsGuardDao
{
    // Passing -1 for both bounds returns every record
    @Query (value =
               "select * from sms_guard_data_table where time between :startTime and :endTime " +
               "or :startTime = -1 and :endTime = -1 order by time")
    // Both bounds are inclusive. If only one bound is -1, the plain range applies; for example,
    // (-1, 500) returns times from -1 to 500. A start after the end returns an empty list.
    fun getByTimeRange(startTime: Long, endTime: Long): ArrayList<SmsGuardRecord>

    @Entity (tableName = "sms_guard_data_table")
    // Keyed by time alone, so a second message with the same timestamp makes insert fail.
    data class SmsGuardRecord(
        @PrimaryKey @ColumnInfo (name = "time") val time: Long,
        @ColumnInfo (name = "address") val address: String,
        @ColumnInfo (name = "message") val message: String,
        @ColumnInfo (name = "url") val url: String,
        @ColumnInfo (name = "category") val category: Int
    )

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: SmsGuardRecord)

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun replaceAll(records: ArrayList<SmsGuardRecord>)
}
