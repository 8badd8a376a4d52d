package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import b2.b_2;
import z1.l_2;
import z1.n_2;

/**
 * Reads and writes WebProtectionWhitelist rows. k() is reached only when the adapter call returned
 * normally, and i() runs on every path.
 */
public final class WebProtectionWhitelistDao2 implements WebProtectionWhitelistDao {
    public final l_2 database;
    public final WebProtectionWhitelistInsertionAdapter insertionAdapter;
    public final WebProtectionWhitelistDeletionAdapter deletionAdapter;

    public WebProtectionWhitelistDao2(l_2 database) {
        this.database = database;
        this.insertionAdapter = new WebProtectionWhitelistInsertionAdapter(database);
        this.deletionAdapter = new WebProtectionWhitelistDeletionAdapter(database);
        new AtomicBoolean(false);
    }

    @Override
    public final void delete(final WebProtectionWhitelist webProtectionWhitelist) {
        this.database.b();
        this.database.c();
        try {
            // Reached inside the transaction. If f throws, k() is skipped and the exception passes
            // through i().
            this.insertionAdapter.f(webProtectionWhitelist);
            this.database.k();
        } finally {
            this.database.i();
        }
    }

    @Override
    public final void replaceAll(final ArrayList<WebProtectionWhitelist> arrayList) {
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
    public final ArrayList getAll() {
        // Returns all rows, newest time first.
        n_2 query = n_2.o(0, "SELECT * FROM WebProtectionWhitelist ORDER BY time DESC");
        this.database.b();
        Cursor cursor = this.database.j(query);
        try {
            int columnIndex = b_2.a(cursor, "time");
            int columnIndex2 = b_2.a(cursor, "url");
            ArrayList<WebProtectionWhitelist> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // The constructor takes url before time, the reverse of the column order.
                arrayList.add(new WebProtectionWhitelist(cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.getLong(columnIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.v();
        }
    }
}
