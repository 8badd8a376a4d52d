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
interface WebProtectionWhitelistDao
{
    // Newest first, unlike the other tables.
    @Query (value = "select * from web_protection_whitelist_table order by time desc")
    fun getAll(): ArrayList<WebProtectionWhitelist>

    @Entity (tableName = "web_protection_whitelist_table")
    // One entry per url: re-adding a listed url fails instead of refreshing its time.
    data class WebProtectionWhitelist(
        @ColumnInfo (name = "time") val time: Long,
        @PrimaryKey @ColumnInfo (name = "url") val url: String
    )

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun insert(record: WebProtectionWhitelist)

    @Transaction
    @Insert (onConflict = OnConflictStrategy.ABORT)
    fun replaceAll(records: ArrayList<WebProtectionWhitelist>)
}
