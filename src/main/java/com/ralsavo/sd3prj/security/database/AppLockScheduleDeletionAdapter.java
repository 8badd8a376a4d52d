/*
 * Deletes AppLockSchedule rows by id for Room's handleMultiple, which calls bind() for each entity
 * and runs the statement once per entity.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AppLockScheduleDeletionAdapter extends EntityDeletionOrUpdateAdapter {
    public AppLockScheduleDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `AppLockSchedule` WHERE `id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        AppLockScheduleDao.AppLockSchedule appLockSchedule = (AppLockScheduleDao.AppLockSchedule) object;
        // A null id binds NULL, and since id = NULL is never true in SQL, that entity deletes
        // nothing.
        if (appLockSchedule.id == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, appLockSchedule.id.intValue());
        }
    }
}
