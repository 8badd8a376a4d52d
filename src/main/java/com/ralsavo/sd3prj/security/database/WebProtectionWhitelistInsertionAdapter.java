package com.ralsavo.sd3prj.security.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import z1.d;
import z1.l_2;

public final class WebProtectionWhitelistInsertionAdapter extends d {
    public WebProtectionWhitelistInsertionAdapter(l_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        // OR ABORT: a constraint conflict throws. The WebProtectionRecord insert, by contrast,
        // skips such a row.
        return "INSERT OR ABORT INTO `WebProtectionWhitelist` (`time`,`url`) VALUES (?,?)";
    }

    @Override
    public final void d(SupportSQLiteStatement statement, final Object object) {
        WebProtectionWhitelistDao.WebProtectionWhitelist webProtectionWhitelist = (WebProtectionWhitelistDao.WebProtectionWhitelist) object;
        // time is a primitive and is always bound. Only url can be NULL.
        statement.bindLong(1, webProtectionWhitelist.time);
        if (webProtectionWhitelist.url == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, webProtectionWhitelist.url);
        }
    }
}
