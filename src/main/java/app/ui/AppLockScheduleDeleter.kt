package app.ui

import com.ralsavo.sd3prj.security.LCApplication

class AppLockScheduleDeleter(
    private val fragment: AppLockScheduleFragment
) {

    suspend fun delete() {
        // The stored schedules become the selection, and this must happen before the selection is
        // cleared.
        LCApplication.getInstance().database.scheduleDao().replaceAll(fragment.selectedSchedules)
        fragment.selectedSchedules.clear()
        fragment.clearScheduleData()
    }
}
