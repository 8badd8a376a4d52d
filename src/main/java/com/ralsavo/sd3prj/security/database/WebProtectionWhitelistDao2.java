/*
 * Stores and lists web protection whitelist entries in the WebProtectionWhitelist table. The
 * constructor builds an insertion adapter and a deletion adapter on the same RoomDatabase. insert
 * and delete each run one adapter call in their own transaction, and getAll returns every row
 * sorted by time, each mapped to a WebProtectionWhitelist.
 */
package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads and writes WebProtectionWhitelist rows. setTransactionSuccessful() is reached only when the adapter call returned
 * normally, and endTransaction() runs on every path.
 */
public final class WebProtectionWhitelistDao2 implements WebProtectionWhitelistDao {
    public final RoomDatabase database;
    public final WebProtectionWhitelistInsertionAdapter insertionAdapter;
    public final WebProtectionWhitelistDeletionAdapter deletionAdapter;

    public WebProtectionWhitelistDao2(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new WebProtectionWhitelistInsertionAdapter(database);
        this.deletionAdapter = new WebProtectionWhitelistDeletionAdapter(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void insert(final WebProtectionWhitelist webProtectionWhitelist) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Reached inside the transaction. If insert throws, setTransactionSuccessful() is skipped and the exception passes
            // through endTransaction().
            this.insertionAdapter.insert(webProtectionWhitelist);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void delete(final ArrayList<WebProtectionWhitelist> arrayList) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Entries are removed by time alone, so each element deletes every row sharing its
            // time. A throw partway through undoes the earlier deletes.
            this.deletionAdapter.handleMultiple(arrayList);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final ArrayList getAll() {
        // No filter is applied and the largest time comes first. An empty table gives an empty
        // list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM WebProtectionWhitelist ORDER BY time DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = this.database.query(query);
        try {
            int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "url");
            ArrayList<WebProtectionWhitelist> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // The constructor takes url before time, the reverse of the column order.
                arrayList.add(new WebProtectionWhitelist(cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.getLong(columnIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
