package app.ui

import com.ralsavo.sd3prj.security.LCApplication

class AppLockScheduleDeleter(
    private val fragment: AppLockScheduleFragment
) {

    suspend fun delete() {
        // The selected schedules are deleted, and this must happen before the selection is
        // cleared.
        LCApplication.getInstance().database.appLockScheduleDao().delete(fragment.selectedSchedules)
        fragment.selectedSchedules.clear()
        AppLockScheduleDataLoader(fragment).load()
    }
}
