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
interface WebProtectionDao
{
    @Query (value =
               "SELECT * FROM WebProtectionRecord WHERE time >= :startTime AND time <= :endTime " +
               "ORDER BY time DESC")
    // Both bounds are inclusive, newest first, and a start later than the end yields an empty list.
    fun getByTimeRange(startTime: Long, endTime: Long): ArrayList<WebProtectionRecord>

    @Entity (tableName = "WebProtectionRecord", primaryKeys = ["time", "url"])
    // Keyed by time and url: one time can hold several urls, and a repeated pair is skipped.
    data class WebProtectionRecord(
        @ColumnInfo (name = "category") @JvmField val category: Int,
        @ColumnInfo (name = "time") @JvmField val time: Long,
        @ColumnInfo (name = "url") @JvmField val url: String
    )

    @Transaction
    @Insert (onConflict = OnConflictStrategy.IGNORE)
    fun insert(record: WebProtectionRecord)

    // Deletes the listed records, matched by time and url.
    @Transaction
    @Delete
    fun delete(records: ArrayList<WebProtectionRecord>)
}
