package com.ralsavo.sd3prj.security.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import z1.l_2;

public final class AppLockRecordDeleteAdapter extends z1.d {
  public AppLockRecordDeleteAdapter(final l_2 database) {
    super(database);
  }

  @Override
  public String b() {
    // This matches on time only, the table's sole key, so it deletes at most one row.
    return "DELETE FROM `AppLockRecord` WHERE `time` = ?";
  }

  @Override
  public void d(final SupportSQLiteStatement statement, final Object o) {
    statement.bindLong(1, ((AppLockDao.AppLockRecord) o).time);
  }
}
