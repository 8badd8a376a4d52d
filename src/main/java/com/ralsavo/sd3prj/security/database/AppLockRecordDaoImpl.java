package com.ralsavo.sd3prj.security.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import z1.l_2;
import z1.n_2;

/**
 * Each write runs between c() and i(). Reads go through j() and return every row.
 */
public final class AppLockRecordDaoImpl implements AppLockDao {
  public final l_2 __db;

  public final AppLockRecordInsertAdapter __insertAdapterOfAppLockRecord;

  public final AppLockRecordDeleteAdapter __deleteAdapterOfAppLockRecord;

  public AppLockRecordDaoImpl(final l_2 __db) {
    this.__db = __db;
    this.__insertAdapterOfAppLockRecord = new AppLockRecordInsertAdapter(__db);
    this.__deleteAdapterOfAppLockRecord = new AppLockRecordDeleteAdapter(__db);
    new AtomicBoolean(false);
  }

  @Override
  public void insert(final AppLockRecord record) {
    // k() runs only if the adapter call returns normally. i() runs in finally on every path.
    __db.b();
    __db.c();
    try {
      __insertAdapterOfAppLockRecord.f(record);
      __db.k();
    } finally {
      __db.i();
    }
  }

  @Override
  public void replaceAll(final ArrayList<AppLockRecord> _newRecords) {
    __db.b();
    __db.c();
    try {
      // Each listed record is matched by time alone, following the delete adapter's WHERE clause.
      __deleteAdapterOfAppLockRecord.e(_newRecords);
      __db.k();
    } finally {
      __db.i();
    }
  }

  @Override
  public ArrayList<AppLockRecord> getAll() {
    // Newest rows come first.
    final String _sql = "SELECT * FROM AppLockRecord ORDER BY time DESC";
    final n_2 _statement = n_2.o(0, _sql);
    __db.b();
    final Cursor _cursor = __db.j(_statement);
    try {
      final int _cursorIndexOfTime = b2.b_2.a(_cursor, "time");
      final int _cursorIndexOfPackageName = b2.b_2.a(_cursor, "packageName");
      final int _cursorIndexOfPictureName = b2.b_2.a(_cursor, "pictureName");
      final ArrayList<AppLockRecord> _result = new ArrayList<AppLockRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AppLockRecord _item;
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpPackageName;
        // packageName is NOT NULL in the schema, but a null is still mapped rather than read.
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
        // The constructor takes packageName, pictureName, time, which is not the column order.
        _item = new AppLockRecord(_tmpPackageName,_tmpPictureName,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first, then v() is called on the statement, even if mapping throws.
      _cursor.close();
      _statement.v();
    }
  }
}
