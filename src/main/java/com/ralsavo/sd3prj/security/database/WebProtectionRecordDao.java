package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import b2.b_2;
import z1.l_2;
import z1.n_2;

/**
 * Reads and writes WebProtectionRecord rows. k() is reached only when the adapter call returned
 * normally, and i() runs on every path.
 */
public final class WebProtectionRecordDao implements WebProtectionDao {
    public final l_2 database;
    public final WebProtectionRecordInsertionAdapter insertionAdapter;
    public final WebProtectionRecordDeletionAdapter deletionAdapter;

    public WebProtectionRecordDao(l_2 database) {
        this.database = database;
        this.insertionAdapter = new WebProtectionRecordInsertionAdapter(database);
        this.deletionAdapter = new WebProtectionRecordDeletionAdapter(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void insert(final WebProtectionRecord webProtectionRecord) {
        this.database.b();
        this.database.c();
        try {
            this.insertionAdapter.f(webProtectionRecord);
            this.database.k();
        } finally {
            this.database.i();
        }
    }

    @Override
    public final void replaceAll(final ArrayList<WebProtectionRecord> arrayList) {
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
    public final ArrayList getByTimeRange(long startTime, long endTime) {
        n_2 query = n_2.o(2, "SELECT * FROM WebProtectionRecord WHERE time >= ? AND time <= ? ORDER BY time DESC");
        query.bindLong(1, startTime);
        query.bindLong(2, endTime);
        this.database.b();
        Cursor cursor = this.database.j(query);
        try {
            int columnIndex = b_2.a(cursor, "time");
            int columnIndex2 = b_2.a(cursor, "url");
            int columnIndex3 = b_2.a(cursor, "category");
            ArrayList<WebProtectionRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // The constructor takes category, time, url, which differs from the column order
                // time, url, category.
                arrayList.add(new WebProtectionRecord(cursor.getInt(columnIndex3), cursor.getLong(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.v();
        }
    }
}
