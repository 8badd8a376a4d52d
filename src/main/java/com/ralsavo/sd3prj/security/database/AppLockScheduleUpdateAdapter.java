/*
 * Binds an AppLockSchedule to an UPDATE OR ABORT that rewrites all five columns of the row whose
 * id matches, for AppLockScheduleDao2.update. The same id fills the first SET placeholder and the
 * WHERE placeholder, so the row keeps its id.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;

public final class AppLockScheduleUpdateAdapter extends EntityDeletionOrUpdateAdapter {
    public AppLockScheduleUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // There are six placeholders: five for SET in column order and a sixth for the WHERE id.
        return "UPDATE OR ABORT `AppLockSchedule` SET `id` = ?,`packageName` = ?,`days` = ?,`from` = ?,`to` = ? WHERE `id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        AppLockScheduleDao.AppLockSchedule appLockSchedule = (AppLockScheduleDao.AppLockSchedule) object;
        if (appLockSchedule.id == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, appLockSchedule.id.intValue());
        }
        if (appLockSchedule.packageName == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, appLockSchedule.packageName);
        }
        ArrayList<Integer> arrayList = appLockSchedule.days;
        String str = null;
        // Days are serialised as in the insertion adapter, so an empty or null list is written as
        // NULL and overwrites any stored days.
        if (!(arrayList == null || arrayList.isEmpty())) {
            str = new Gson().toJson(arrayList);
        }
        if (str == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, str);
        }
        if (appLockSchedule.from == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, appLockSchedule.from.intValue());
        }
        if (appLockSchedule.to == null) {
            statement.bindNull(5);
        } else {
            statement.bindLong(5, appLockSchedule.to.intValue());
        }
        // the id is bound again for the WHERE clause
        Integer num = appLockSchedule.id;
        // With a null id the WHERE clause matches no row, so nothing changes, and the DAO still
        // commits without error.
        if (num == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, num.intValue());
        }
    }
}
