/*
 * Holds the shared SQL delete that removes every AppLockSchedule row with a given package name,
 * which AppLockScheduleDao2.deleteByPackage binds and runs.
 */
package com.ralsavo.sd3prj.security.database;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class AppLockScheduleDeleteByPackageStatement extends SharedSQLiteStatement {
    public AppLockScheduleDeleteByPackageStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM AppLockSchedule WHERE packageName = ?";
    }
}
