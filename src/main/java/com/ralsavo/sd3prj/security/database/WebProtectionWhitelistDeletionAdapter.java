package com.ralsavo.sd3prj.security.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import z1.d;
import z1.l_2;

public final class WebProtectionWhitelistDeletionAdapter extends d {
    public WebProtectionWhitelistDeletionAdapter(l_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        // Matches on time alone and never compares url, so all entries with that timestamp are
        // removed.
        return "DELETE FROM `WebProtectionWhitelist` WHERE `time` = ?";
    }

    @Override
    public final void d(SupportSQLiteStatement statement, final Object object) {
        statement.bindLong(1, ((WebProtectionWhitelistDao.WebProtectionWhitelist) object).time);
    }
}
