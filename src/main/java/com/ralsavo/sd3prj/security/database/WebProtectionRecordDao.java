/*
 * Stores and reads web protection records in the WebProtectionRecord table. The constructor builds
 * an insertion adapter and a deletion adapter on the same RoomDatabase. insert and delete each
 * wrap one adapter call in their own transaction, and getByTimeRange runs a pooled two-parameter
 * query and maps each cursor row to a WebProtectionRecord.
 */
package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads and writes WebProtectionRecord rows. setTransactionSuccessful() is reached only when the adapter call returned
 * normally, and endTransaction() runs on every path.
 */
public final class WebProtectionRecordDao implements WebProtectionDao {
    public final RoomDatabase database;
    public final WebProtectionRecordInsertionAdapter insertionAdapter;
    public final WebProtectionRecordDeletionAdapter deletionAdapter;

    public WebProtectionRecordDao(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new WebProtectionRecordInsertionAdapter(database);
        this.deletionAdapter = new WebProtectionRecordDeletionAdapter(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void insert(final WebProtectionRecord webProtectionRecord) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The adapter's INSERT OR IGNORE skips a conflicting row without throwing, so this
            // commits even when nothing was written.
            this.insertionAdapter.insert(webProtectionRecord);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void delete(final ArrayList<WebProtectionRecord> arrayList) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Each element is deleted by its time and url pair. An element whose url is null
            // matches no row and stays.
            this.deletionAdapter.handleMultiple(arrayList);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final ArrayList getByTimeRange(long startTime, long endTime) {
        // Both bounds are inclusive and rows come largest time first. For example, startTime 100
        // and endTime 200 include rows at 100 and at 200, and reversed bounds give an empty list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM WebProtectionRecord WHERE time >= ? AND time <= ? ORDER BY time DESC", 2);
        query.bindLong(1, startTime);
        query.bindLong(2, endTime);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "url");
            int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "category");
            ArrayList<WebProtectionRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // The constructor takes category, time, url, which differs from the column order
                // time, url, category.
                arrayList.add(new WebProtectionRecord(cursor.getInt(columnIndex3), cursor.getLong(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
