package com.ralsavo.sd3prj.security.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import z1.d;
import z1.l_2;

public final class WebProtectionRecordInsertionAdapter extends d {
    public WebProtectionRecordInsertionAdapter(l_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        // OR IGNORE: a row that hits a constraint conflict is skipped without an exception, so
        // inserting it again is not an error.
        return "INSERT OR IGNORE INTO `WebProtectionRecord` (`time`,`url`,`category`) VALUES (?,?,?)";
    }

    @Override
    public final void d(SupportSQLiteStatement statement, final Object object) {
        WebProtectionDao.WebProtectionRecord webProtectionRecord = (WebProtectionDao.WebProtectionRecord) object;
        statement.bindLong(1, webProtectionRecord.time);
        if (webProtectionRecord.url == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, webProtectionRecord.url);
        }
        statement.bindLong(3, webProtectionRecord.category);
    }
}
