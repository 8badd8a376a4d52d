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
interface WebProtectionWhitelistDao
{
    // Newest first.
    @Query (value = "SELECT * FROM WebProtectionWhitelist ORDER BY time DESC")
    fun getAll(): ArrayList<WebProtectionWhitelist>

    @Entity (tableName = "WebProtectionWhitelist")
    // Keyed by time alone: a second entry with the same time fails.
    data class WebProtectionWhitelist(
        @ColumnInfo (name = "url") @JvmField val url: String,
        @PrimaryKey @ColumnInfo (name = "time") @JvmField val time: Long
    )

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: WebProtectionWhitelist)

    // Deletes the listed entries, matched by time.
    @Transaction
    @Delete
    fun delete(records: ArrayList<WebProtectionWhitelist>)
}
