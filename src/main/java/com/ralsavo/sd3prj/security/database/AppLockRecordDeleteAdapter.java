/*
 * Binds an AppLockRecord's time into a delete by primary key, so time alone decides which row is
 * removed.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AppLockRecordDeleteAdapter extends EntityDeletionOrUpdateAdapter {
  public AppLockRecordDeleteAdapter(final RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `AppLockRecord` WHERE `time` = ?";
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final Object o) {
    // Index 1 is the single placeholder. The cast throws if any other type is passed.
    statement.bindLong(1, ((AppLockDao.AppLockRecord) o).time);
  }
}
