/*
 * Supplies the INSERT OR ABORT statement and its bindings, which Room's EntityInsertionAdapter
 * runs for SmsGuardRecordDao.insert inside the DAO's transaction.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Binds one SmsGuardRecord to a five-column insert, in the column order of createQuery().
 */
public final class SmsGuardRecordInsertionAdapter extends EntityInsertionAdapter {
    public SmsGuardRecordInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // A constraint conflict aborts the statement and throws, so the DAO's transaction is
        // rolled back.
        return "INSERT OR ABORT INTO `SmsGuardRecord` (`time`,`address`,`message`,`url`,`category`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        SmsGuardDao.SmsGuardRecord smsGuardRecord = (SmsGuardDao.SmsGuardRecord) object;
        // time and category are primitives and bind directly with bindLong. The three text fields
        // bind NULL when absent, because bindString does not accept null.
        statement.bindLong(1, smsGuardRecord.time);
        if (smsGuardRecord.address == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, smsGuardRecord.address);
        }
        if (smsGuardRecord.message == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, smsGuardRecord.message);
        }
        if (smsGuardRecord.url == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, smsGuardRecord.url);
        }
        statement.bindLong(5, smsGuardRecord.category);
    }
}
