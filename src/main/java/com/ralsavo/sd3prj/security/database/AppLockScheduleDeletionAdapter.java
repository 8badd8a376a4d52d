package com.ralsavo.sd3prj.security.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import z1.d;
import z1.l_2;

/**
 * Binds only the id. Every other field of the object is ignored.
 */
public final class AppLockScheduleDeletionAdapter extends d {
    public AppLockScheduleDeletionAdapter(l_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        return "DELETE FROM `AppLockSchedule` WHERE `id` = ?";
    }

    @Override
    public final void d(SupportSQLiteStatement statement, final Object object) {
        AppLockScheduleDao.AppLockSchedule appLockSchedule = (AppLockScheduleDao.AppLockSchedule) object;
        // A null id binds NULL, and `id` = NULL matches no row.
        if (appLockSchedule.id == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, appLockSchedule.id.intValue());
        }
    }
}
