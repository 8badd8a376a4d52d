/*
 * Deletes SmsGuardRecord rows by their time column for SmsGuardRecordDao.delete, one statement run
 * per entity.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SmsGuardRecordDeletionAdapter extends EntityDeletionOrUpdateAdapter {
    public SmsGuardRecordDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `SmsGuardRecord` WHERE `time` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        // Only time is bound, so every row with that exact time is deleted, not just the matching
        // record.
        statement.bindLong(1, ((SmsGuardDao.SmsGuardRecord) object).time);
    }
}
