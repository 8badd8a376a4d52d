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
interface WebProtectionDao
{
    // Passing -1 for both bounds returns every record
    @Query (value =
               "select * from web_protection_data_table where time between :startTime and :endTime " +
               "or :startTime = -1 and :endTime = -1 order by time")
    // Both bounds are inclusive, and a start later than the end yields an empty list.
    fun getByTimeRange(startTime: Long, endTime: Long): ArrayList<WebProtectionRecord>

    @Entity (tableName = "web_protection_data_table")
    // Keyed by time alone, so two URLs logged at the same timestamp collide and the second insert
    // aborts.
    data class WebProtectionRecord(
        @PrimaryKey @ColumnInfo (name = "time") val time: Long,
        @ColumnInfo (name = "url") val url: String,
        @ColumnInfo (name = "category") val category: Int
    )

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: WebProtectionRecord)

    // Runs as one transaction: any duplicate time rolls back the whole list.
    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun replaceAll(records: ArrayList<WebProtectionRecord>)
}
