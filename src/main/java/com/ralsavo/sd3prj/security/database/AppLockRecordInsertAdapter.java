package com.ralsavo.sd3prj.security.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import z1.l_2;

public final class AppLockRecordInsertAdapter extends z1.d {
  public AppLockRecordInsertAdapter(final l_2 database) {
    super(database);
  }

  @Override
  public String b() {
    // With OR ABORT, a record whose time already exists fails, since time is the table's whole
    // key.
    return "INSERT OR ABORT INTO `AppLockRecord` (`time`,`packageName`,`pictureName`) VALUES (?,?,?)";
  }

  @Override
  public void d(final SupportSQLiteStatement statement, final Object o) {
    final AppLockDao.AppLockRecord entity = (AppLockDao.AppLockRecord) o;
    // Indexes 1 to 3 follow the column list above. A null packageName binds NULL and breaks NOT
    // NULL.
    statement.bindLong(1, entity.time);
    if (entity.packageName == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.packageName);
    }
    if (entity.pictureName == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.pictureName);
    }
  }
}
