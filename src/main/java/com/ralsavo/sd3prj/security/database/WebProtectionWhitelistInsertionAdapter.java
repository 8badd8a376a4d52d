/*
 * Supplies the INSERT OR ABORT that Room's EntityInsertionAdapter runs for
 * WebProtectionWhitelistDao2.insert.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WebProtectionWhitelistInsertionAdapter extends EntityInsertionAdapter {
    public WebProtectionWhitelistInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // A constraint conflict aborts and throws, so the DAO's transaction rolls back and the
        // entry is not added.
        return "INSERT OR ABORT INTO `WebProtectionWhitelist` (`time`,`url`) VALUES (?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        WebProtectionWhitelistDao.WebProtectionWhitelist webProtectionWhitelist = (WebProtectionWhitelistDao.WebProtectionWhitelist) object;
        statement.bindLong(1, webProtectionWhitelist.time);
        if (webProtectionWhitelist.url == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, webProtectionWhitelist.url);
        }
    }
}
