/*
 * Turns an AppLockSchedule into one row of an INSERT OR ABORT for Room's EntityInsertionAdapter,
 * which AppLockScheduleDao2.insert calls inside a transaction.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Binds one AppLockSchedule to a five-column insert. Positions 1 to 5 follow the column list in
 * createQuery().
 */
public final class AppLockScheduleInsertionAdapter extends EntityInsertionAdapter {
    public AppLockScheduleInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // With OR ABORT, a constraint conflict abandons the statement and throws, and
        // AppLockScheduleDao2.insert lets that propagate so its transaction rolls back.
        return "INSERT OR ABORT INTO `AppLockSchedule` (`id`,`packageName`,`days`,`from`,`to`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, final Object object) {
        AppLockScheduleDao.AppLockSchedule appLockSchedule = (AppLockScheduleDao.AppLockSchedule) object;
        // Each nullable field binds NULL instead of passing a null to bindLong or bindString, and
        // a present Integer is widened to long.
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
        // days are stored as a JSON array; an empty list is stored as NULL
        ArrayList<Integer> arrayList = appLockSchedule.days;
        // For example, days [2, 5] binds the Gson text [2,5], while an empty or null list binds
        // NULL, which the DAO reads back as null, not as an empty list.
        String str = null;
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
    }
}
