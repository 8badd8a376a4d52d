/*
 * Supplies the insert and its bindings that Room's EntityInsertionAdapter runs for
 * WebProtectionRecordDao.insert.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class WebProtectionRecordInsertionAdapter extends EntityInsertionAdapter {
    public WebProtectionRecordInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // OR IGNORE drops a row that would break a constraint instead of throwing, so the DAO's
        // transaction still commits.
        return "INSERT OR IGNORE INTO `WebProtectionRecord` (`time`,`url`,`category`) VALUES (?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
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
