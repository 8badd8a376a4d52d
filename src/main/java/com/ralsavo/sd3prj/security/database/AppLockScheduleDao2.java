package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import b2.b_2;
import json.IntegerListTypeToken;
import z1.l_2;
import z1.n_2;

/**
 * Data access for the AppLockSchedule table. Each write runs between c() and i(), and k() is
 * reached only when the write returned without throwing. Each read closes its cursor and calls v()
 * on the query on every path.
 */
public final class AppLockScheduleDao2 implements AppLockScheduleDao {
    public final l_2 database;
    public final AppLockScheduleInsertionAdapter insertionAdapter;
    public final AppLockScheduleDeletionAdapter deletionAdapter;
    public final AppLockScheduleUpdateAdapter updateAdapter;
    public final AppLockScheduleDeleteByPackageStatement deleteByPackageNameStatement;

    public AppLockScheduleDao2(l_2 database) {
        this.database = database;
        this.insertionAdapter = new AppLockScheduleInsertionAdapter(database);
        this.deletionAdapter = new AppLockScheduleDeletionAdapter(database);
        this.updateAdapter = new AppLockScheduleUpdateAdapter(database);
        this.deleteByPackageNameStatement = new AppLockScheduleDeleteByPackageStatement(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void delete(final AppLockSchedule appLockSchedule) {
        // The inner finally passes the statement to c(statement) even when executeUpdateDelete
        // throws. That happens before the outer finally calls i().
        this.database.b();
        this.database.c();
        try {
            AppLockScheduleUpdateAdapter appLockScheduleUpdateAdapter = this.updateAdapter;
            SupportSQLiteStatement statement = appLockScheduleUpdateAdapter.a();
            try {
                appLockScheduleUpdateAdapter.d(statement, appLockSchedule);
                statement.executeUpdateDelete();
            } finally {
                appLockScheduleUpdateAdapter.c(statement);
            }
            // Reached only when the statement ran without throwing.
            this.database.k();
        } finally {
            this.database.i();
        }
    }

    @Override
    public final void deleteByPackage(String packageName) {
        this.database.b();
        // The parameter is bound before c(). A null packageName binds NULL, and in SQL
        // `packageName = NULL` matches no row, so nothing is removed.
        SupportSQLiteStatement statement = this.deleteByPackageNameStatement.a();
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        this.database.c();
        try {
            statement.executeUpdateDelete();
            this.database.k();
        } finally {
            this.database.i();
            // The statement is passed back after i(), on success and failure alike.
            this.deleteByPackageNameStatement.c(statement);
        }
    }

    @Override
    public final void replaceAll(final ArrayList<AppLockSchedule> arrayList) {
        this.database.b();
        this.database.c();
        try {
            this.deletionAdapter.e(arrayList);
            this.database.k();
        } finally {
            this.database.i();
        }
    }

    @Override
    public final void insert(final AppLockSchedule appLockSchedule) {
        this.database.b();
        this.database.c();
        try {
            this.insertionAdapter.f(appLockSchedule);
            this.database.k();
        } finally {
            this.database.i();
        }
    }

    @Override
    public final ArrayList findByPackage(String str) {
        n_2 query = n_2.o(1, "SELECT * FROM AppLockSchedule WHERE packageName = ? AND days IS NULL AND `from` IS NULL AND `to` IS NULL");
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.b();
        Cursor cursor = this.database.j(query);
        try {
            int columnIndex = b_2.a(cursor, "id");
            int columnIndex2 = b_2.a(cursor, "packageName");
            int columnIndex3 = b_2.a(cursor, "days");
            int columnIndex4 = b_2.a(cursor, "from");
            int columnIndex5 = b_2.a(cursor, "to");
            ArrayList<AppLockSchedule> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Integer to = null;
                Integer id = cursor.isNull(columnIndex) ? null : Integer.valueOf(cursor.getInt(columnIndex));
                String packageName = cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2);
                // An empty string is treated like NULL and gives null days, not an empty list.
                // Malformed JSON makes Gson throw, and the finally still closes the cursor.
                String daysJson = cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3);
                // days are stored as a JSON array of integers
                ArrayList days = daysJson == null || daysJson.length() == 0 ? null : (ArrayList) new Gson().fromJson(daysJson, new IntegerListTypeToken().getType());
                Integer from = cursor.isNull(columnIndex4) ? null : Integer.valueOf(cursor.getInt(columnIndex4));
                // to stays null when its column is NULL. id, packageName, days and from follow the
                // same rule: NULL in, null out.
                if (!cursor.isNull(columnIndex5)) {
                    to = Integer.valueOf(cursor.getInt(columnIndex5));
                }
                arrayList.add(new AppLockSchedule(id, packageName, days, from, to));
            }
            return arrayList;
        } finally {
            // The cursor is closed before v() is called on the query, also when a row fails to
            // parse.
            cursor.close();
            query.v();
        }
    }

    @Override
    public final ArrayList findByDay(String str) {
        n_2 query = n_2.o(1, "SELECT * FROM AppLockSchedule WHERE packageName = ? AND days IS NOT NULL AND `from` IS NOT NULL AND `to` IS NOT NULL");
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.b();
        Cursor cursor = this.database.j(query);
        try {
            int columnIndex = b_2.a(cursor, "id");
            int columnIndex2 = b_2.a(cursor, "packageName");
            int columnIndex3 = b_2.a(cursor, "days");
            int columnIndex4 = b_2.a(cursor, "from");
            int columnIndex5 = b_2.a(cursor, "to");
            ArrayList<AppLockSchedule> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Integer to = null;
                Integer id = cursor.isNull(columnIndex) ? null : Integer.valueOf(cursor.getInt(columnIndex));
                String packageName = cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2);
                String daysJson = cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3);
                ArrayList days = daysJson == null || daysJson.length() == 0 ? null : (ArrayList) new Gson().fromJson(daysJson, new IntegerListTypeToken().getType());
                Integer from = cursor.isNull(columnIndex4) ? null : Integer.valueOf(cursor.getInt(columnIndex4));
                if (!cursor.isNull(columnIndex5)) {
                    to = Integer.valueOf(cursor.getInt(columnIndex5));
                }
                arrayList.add(new AppLockSchedule(id, packageName, days, from, to));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.v();
        }
    }

    @Override
    public final ArrayList getAll() {
        n_2 query = n_2.o(0, "SELECT * FROM AppLockSchedule");
        this.database.b();
        Cursor cursor = this.database.j(query);
        try {
            int columnIndex = b_2.a(cursor, "id");
            int columnIndex2 = b_2.a(cursor, "packageName");
            int columnIndex3 = b_2.a(cursor, "days");
            int columnIndex4 = b_2.a(cursor, "from");
            int columnIndex5 = b_2.a(cursor, "to");
            ArrayList<AppLockSchedule> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Integer to = null;
                Integer id = cursor.isNull(columnIndex) ? null : Integer.valueOf(cursor.getInt(columnIndex));
                String packageName = cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2);
                String daysJson = cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3);
                ArrayList days = daysJson == null || daysJson.length() == 0 ? null : (ArrayList) new Gson().fromJson(daysJson, new IntegerListTypeToken().getType());
                Integer from = cursor.isNull(columnIndex4) ? null : Integer.valueOf(cursor.getInt(columnIndex4));
                if (!cursor.isNull(columnIndex5)) {
                    to = Integer.valueOf(cursor.getInt(columnIndex5));
                }
                arrayList.add(new AppLockSchedule(id, packageName, days, from, to));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.v();
        }
    }
}
