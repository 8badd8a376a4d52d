/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher),
 * whose native library is built for Android and cannot load on this host. It has only the members the
 * signature database (antivirus.database.AvScanDBHelper) uses and hands them on to Android's own SQLite:
 * the password is taken but the file is not encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import java.io.File;

public class SQLiteDatabase {
    /** SQLCipher's cursor factory; only null is passed here. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    /** Runs [sql] with its ? bound to [args] by type, null included. */
    public Cursor query(String sql, Object[] args) {
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) query.bindNull(i + 1);
                else if (arg instanceof Integer || arg instanceof Long) query.bindLong(i + 1, ((Number) arg).longValue());
                else if (arg instanceof byte[]) query.bindBlob(i + 1, (byte[]) arg);
                else query.bindString(i + 1, arg.toString());
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
