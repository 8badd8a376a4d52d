/*
 * Writes and reads lock records in the AppLockRecord table through one RoomDatabase. Inserts and
 * batch deletes go through the two adapters, which are built once in the constructor on the same
 * database, so their statements join the transaction the DAO opens. getAll maps every row into a
 * new record, newest time first.
 */
package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each write runs between beginTransaction() and endTransaction(). Reads go through query() and return every row.
 */
public final class AppLockRecordDaoImpl implements AppLockDao {
  /**
   * The database is shared with both adapters. Each method first checks that it is not running
   * inside a suspending transaction.
   */
  public final RoomDatabase __db;

  public final AppLockRecordInsertAdapter __insertAdapterOfAppLockRecord;

  public final AppLockRecordDeleteAdapter __deleteAdapterOfAppLockRecord;

  public AppLockRecordDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAppLockRecord = new AppLockRecordInsertAdapter(__db);
    this.__deleteAdapterOfAppLockRecord = new AppLockRecordDeleteAdapter(__db);
    new AtomicBoolean(false);
  }

  @Override
  public void insert(final AppLockRecord record) {
    // setTransactionSuccessful() runs only if the adapter call returns normally. endTransaction() runs in finally on every path.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter uses INSERT OR ABORT. A record whose time already exists therefore throws
      // here, setTransactionSuccessful is skipped, and endTransaction rolls the transaction back.
      __insertAdapterOfAppLockRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ArrayList<AppLockRecord> _newRecords) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the delete once per record, matching rows by time only. An
      // empty list deletes nothing, and the transaction still commits.
      __deleteAdapterOfAppLockRecord.handleMultiple(_newRecords);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ArrayList<AppLockRecord> getAll() {
    // DESC returns the newest first. For example, rows with times 100, 300 and 200 come back as
    // 300, 200, 100.
    final String _sql = "SELECT * FROM AppLockRecord ORDER BY time DESC";
    // The query has zero bind arguments. The statement is pooled and is handed back with release()
    // in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each column index is looked up once by name, so the mapping does not depend on column
      // order. A missing column throws IllegalArgumentException.
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfPictureName = CursorUtil.getColumnIndexOrThrow(_cursor, "pictureName");
      // The list is presized to the row count. An empty table gives an empty list, not null.
      final ArrayList<AppLockRecord> _result = new ArrayList<AppLockRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AppLockRecord _item;
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final String _tmpPictureName;
        if (_cursor.isNull(_cursorIndexOfPictureName)) {
          _tmpPictureName = null;
        } else {
          _tmpPictureName = _cursor.getString(_cursorIndexOfPictureName);
        }
        // The constructor takes packageName, pictureName and time, in that order, which is not the
        // column order.
        _item = new AppLockRecord(_tmpPackageName,_tmpPictureName,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first, then release() is called on the statement, even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
