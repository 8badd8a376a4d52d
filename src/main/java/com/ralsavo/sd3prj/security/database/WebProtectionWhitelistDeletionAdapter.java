/*
 * Deletes WebProtectionWhitelist rows by time for WebProtectionWhitelistDao2.delete.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WebProtectionWhitelistDeletionAdapter extends EntityDeletionOrUpdateAdapter {
    public WebProtectionWhitelistDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `WebProtectionWhitelist` WHERE `time` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        // Only time is bound, so every entry with that exact time goes, not just the matching url.
        statement.bindLong(1, ((WebProtectionWhitelistDao.WebProtectionWhitelist) object).time);
    }
}
