/*
 * Toggles one app's stored lock entry, then makes the two lock services match whether any entry is
 * left. The result is the return value of the last service call, either the stop or start result
 * of ScreenOnOffService.
 */
package app.ui

import android.content.Intent
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao
import com.ralsavo.sd3prj.security.service.AppLockService
import com.ralsavo.sd3prj.security.service.ScreenOnOffService

/**
 * Writes the inverted lock state of [app] to the database, then stops the lock services when no app
 * is locked any more, or restarts them otherwise.
 */
fun updateAppLock(app: AppLockSettingsFragment.AppInfo, fragment: AppLockSettingsFragment): Any? {
    val dao = LCApplication.getInstance().database.appLockScheduleDao()
    // app.isLock still holds the state from before the toggle. A locked app therefore loses its
    // row, and an unlocked app gains a row whose other three fields are null.
    if (app.isLock) {
        dao.deleteByPackage(app.packageName)
    } else {
        dao.insert(AppLockScheduleDao.AppLockSchedule(app.packageName, null, null, null))
    }
    val result: Any?
    if (dao.getAll().size == 0) {
        fragment.requireContext().stopService(Intent(fragment.requireContext(), AppLockService::class.java))
        result = fragment.requireContext().stopService(Intent(fragment.requireContext(), ScreenOnOffService::class.java))
    } else {
        val lockIntent = Intent(fragment.requireContext(), AppLockService::class.java)
        // Each service is stopped and then started, so an instance that is already running is
        // restarted rather than left untouched.
        fragment.requireContext().stopService(lockIntent)
        fragment.requireContext().startService(lockIntent)
        val screenIntent = Intent(fragment.requireContext(), ScreenOnOffService::class.java)
        fragment.requireContext().stopService(screenIntent)
        result = fragment.requireContext().startService(screenIntent)
    }
    return result
}
