package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import json.IntegerListTypeToken;

/**
 * Data access for the AppLockSchedule table. Each write runs between beginTransaction() and endTransaction(), and setTransactionSuccessful() is
 * reached only when the write returned without throwing. Each read closes its cursor and calls release()
 * on the query on every path.
 */
public final class AppLockScheduleDaoImpl implements AppLockScheduleDao {
    public final RoomDatabase database;
    public final AppLockScheduleInsertionAdapter insertionAdapter;
    public final AppLockScheduleDeletionAdapter deletionAdapter;
    public final AppLockScheduleUpdateAdapter updateAdapter;
    public final AppLockScheduleDeleteByPackageStatement deleteByPackageNameStatement;

    public AppLockScheduleDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new AppLockScheduleInsertionAdapter(database);
        this.deletionAdapter = new AppLockScheduleDeletionAdapter(database);
        this.updateAdapter = new AppLockScheduleUpdateAdapter(database);
        this.deleteByPackageNameStatement = new AppLockScheduleDeleteByPackageStatement(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void update(final AppLockSchedule appLockSchedule) {
        // The inner finally releases the statement even when executeUpdateDelete throws. That
        // happens before the outer finally ends the transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            AppLockScheduleUpdateAdapter appLockScheduleUpdateAdapter = this.updateAdapter;
            SupportSQLiteStatement statement = appLockScheduleUpdateAdapter.acquire();
            try {
                appLockScheduleUpdateAdapter.bind(statement, appLockSchedule);
                statement.executeUpdateDelete();
            } finally {
                appLockScheduleUpdateAdapter.release(statement);
            }
            // Reached only when the statement ran without throwing.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void deleteByPackage(String packageName) {
        this.database.assertNotSuspendingTransaction();
        // The parameter is bound before beginTransaction(). A null packageName binds NULL, and in SQL
        // `packageName = NULL` matches no row, so nothing is removed.
        SupportSQLiteStatement statement = this.deleteByPackageNameStatement.acquire();
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // The statement is passed back after endTransaction(), on success and failure alike.
            this.deleteByPackageNameStatement.release(statement);
        }
    }

    @Override
    public final void delete(final ArrayList<AppLockSchedule> arrayList) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handleMultiple(arrayList);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void insert(final AppLockSchedule appLockSchedule) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(appLockSchedule);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final ArrayList findByPackage(String str) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM AppLockSchedule WHERE packageName = ? AND days IS NULL AND `from` IS NULL AND `to` IS NULL", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
            int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "days");
            int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "from");
            int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "to");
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
            // The cursor is closed before release() is called on the query, also when a row fails to
            // parse.
            cursor.close();
            query.release();
        }
    }

    @Override
    public final ArrayList findByDay(String str) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM AppLockSchedule WHERE packageName = ? AND days IS NOT NULL AND `from` IS NOT NULL AND `to` IS NOT NULL", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
            int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "days");
            int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "from");
            int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "to");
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
            query.release();
        }
    }

    @Override
    public final ArrayList getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM AppLockSchedule", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
            int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "days");
            int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "from");
            int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "to");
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
            query.release();
        }
    }
}
