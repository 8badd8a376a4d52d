/*
 * Deletes WebProtectionRecord rows that match both the time and the url of an entity, for
 * WebProtectionRecordDao.delete.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WebProtectionRecordDeletionAdapter extends EntityDeletionOrUpdateAdapter {
    public WebProtectionRecordDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `WebProtectionRecord` WHERE `time` = ? AND `url` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        WebProtectionDao.WebProtectionRecord webProtectionRecord = (WebProtectionDao.WebProtectionRecord) object;
        statement.bindLong(1, webProtectionRecord.time);
        // A null url binds NULL, and url = NULL is never true in SQL, so a record with no url
        // cannot be removed through this statement.
        if (webProtectionRecord.url == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, webProtectionRecord.url);
        }
    }
}
