package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import b2.b_2;
import z1.l_2;
import z1.n_2;

/**
 * Reads and writes SmsGuardRecord rows. Writes run between c() and i(), and k() is reached only
 * when the adapter call returned normally.
 */
public final class SmsGuardRecordDao implements SmsGuardDao {
    public final l_2 database;
    public final SmsGuardRecordInsertionAdapter insertionAdapter;
    public final SmsGuardRecordDeletionAdapter deletionAdapter;

    public SmsGuardRecordDao(l_2 database) {
        this.database = database;
        this.insertionAdapter = new SmsGuardRecordInsertionAdapter(database);
        this.deletionAdapter = new SmsGuardRecordDeletionAdapter(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void insert(final SmsGuardRecord smsGuardRecord) {
        this.database.b();
        this.database.c();
        try {
            this.insertionAdapter.f(smsGuardRecord);
            this.database.k();
        } finally {
            this.database.i();
        }
    }

    @Override
    public final void replaceAll(final ArrayList<SmsGuardRecord> arrayList) {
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
        n_2 query = n_2.o(2, "SELECT * FROM SmsGuardRecord WHERE time >= ? AND time <= ? ORDER BY time DESC");
        query.bindLong(1, startTime);
        query.bindLong(2, endTime);
        this.database.b();
        Cursor cursor = this.database.j(query);
        try {
            int columnIndex = b_2.a(cursor, "time");
            int columnIndex2 = b_2.a(cursor, "address");
            int columnIndex3 = b_2.a(cursor, "message");
            int columnIndex4 = b_2.a(cursor, "url");
            int columnIndex5 = b_2.a(cursor, "category");
            ArrayList<SmsGuardRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // time and category are read with no NULL check. address, message and url map NULL
                // to null.
                arrayList.add(new SmsGuardRecord(cursor.getLong(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3), cursor.isNull(columnIndex4) ? null : cursor.getString(columnIndex4), cursor.getInt(columnIndex5)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.v();
        }
    }
}
