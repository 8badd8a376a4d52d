package com.ralsavo.sd3prj.security.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import z1.d;
import z1.l_2;

/**
 * Matches on time alone. Every row with that timestamp is removed, whatever its address, message
 * or url.
 */
public final class SmsGuardRecordDeletionAdapter extends d {
    public SmsGuardRecordDeletionAdapter(l_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        return "DELETE FROM `SmsGuardRecord` WHERE `time` = ?";
    }

    @Override
    public final void d(SupportSQLiteStatement statement, final Object object) {
        statement.bindLong(1, ((SmsGuardDao.SmsGuardRecord) object).time);
    }
}
