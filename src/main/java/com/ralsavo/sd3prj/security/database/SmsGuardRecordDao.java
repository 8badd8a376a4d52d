/*
 * Stores and reads SMS guard records in the SmsGuardRecord table through one RoomDatabase, which
 * the constructor also hands to an insertion adapter and a deletion adapter. insert and delete
 * each wrap one adapter call in their own transaction. getByTimeRange runs a pooled two-parameter
 * query and maps each cursor row to a SmsGuardRecord.
 */
package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads and writes SmsGuardRecord rows. Writes run between beginTransaction() and endTransaction(), and setTransactionSuccessful() is reached only
 * when the adapter call returned normally.
 */
public final class SmsGuardRecordDao implements SmsGuardDao {
    public final RoomDatabase database;
    public final SmsGuardRecordInsertionAdapter insertionAdapter;
    public final SmsGuardRecordDeletionAdapter deletionAdapter;

    public SmsGuardRecordDao(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new SmsGuardRecordInsertionAdapter(database);
        this.deletionAdapter = new SmsGuardRecordDeletionAdapter(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void insert(final SmsGuardRecord smsGuardRecord) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // An OR ABORT conflict throws out of insert, so the record is not kept and the
            // exception reaches the caller after the rollback.
            this.insertionAdapter.insert(smsGuardRecord);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void delete(final ArrayList<SmsGuardRecord> arrayList) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Records are deleted by time alone, so each element removes every row that shares its
            // time value. All the deletes commit together or not at all.
            this.deletionAdapter.handleMultiple(arrayList);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final ArrayList getByTimeRange(long startTime, long endTime) {
        // Both bounds are inclusive and rows come largest time first. For example, startTime 100
        // and endTime 200 include rows at 100 and at 200, and a startTime greater than endTime
        // gives an empty list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SmsGuardRecord WHERE time >= ? AND time <= ? ORDER BY time DESC", 2);
        query.bindLong(1, startTime);
        query.bindLong(2, endTime);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "address");
            int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "message");
            int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "url");
            int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "category");
            ArrayList<SmsGuardRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // time and category are read without null checks, while address, message and url
                // map NULL to null. Constructor arguments follow the column order.
                arrayList.add(new SmsGuardRecord(cursor.getLong(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3), cursor.isNull(columnIndex4) ? null : cursor.getString(columnIndex4), cursor.getInt(columnIndex5)));
            }
            return arrayList;
        } finally {
            // The cursor closes before the query returns to Room's pool, on success and on
            // exception.
            cursor.close();
            query.release();
        }
    }
}
