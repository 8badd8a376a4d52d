package com.ralsavo.sd3prj.security.database;

import z1.l_2;
import z1.p_2;

/**
 * Fixed one-parameter statement. Position 1 takes the package name.
 */
public final class AppLockScheduleDeleteByPackageStatement extends p_2 {
    public AppLockScheduleDeleteByPackageStatement(l_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        return "DELETE FROM AppLockSchedule WHERE packageName = ?";
    }
}
