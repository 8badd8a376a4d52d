/*
 * Maps an AppLockRecord onto a three-column insert, binding time, packageName and pictureName to
 * placeholders 1 to 3 in the order of the column list.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AppLockRecordInsertAdapter extends EntityInsertionAdapter {
  public AppLockRecordInsertAdapter(final RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    // OR ABORT makes a duplicate time fail with a constraint error instead of replacing the
    // existing row.
    return "INSERT OR ABORT INTO `AppLockRecord` (`time`,`packageName`,`pictureName`) VALUES (?,?,?)";
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final Object o) {
    final AppLockDao.AppLockRecord entity = (AppLockDao.AppLockRecord) o;
    statement.bindLong(1, entity.time);
    // A null string is bound as SQL NULL. The table declares packageName NOT NULL, so a null there
    // fails the insert.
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
