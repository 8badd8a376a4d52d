package app.ui

import android.content.Intent
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockDao
import com.ralsavo.sd3prj.security.service.AppLockService
import com.ralsavo.sd3prj.security.service.ScreenOnOffService

/**
 * Writes the inverted lock state of [app] to the database, then stops the lock services when no app
 * is locked any more, or restarts them otherwise.
 */
fun updateAppLock(app: AppLockSettingsFragment.AppInfo, fragment: AppLockSettingsFragment): Any? {
    val dao = LCApplication.getInstance().database().appLockDao()
    // isLock still holds the state from before the toggle, so a locked app is removed and an
    // unlocked one added.
    if (app.isLock) {
        dao.delete(app.packageName)
    } else {
        dao.insert(AppLockDao.AppLockSchedule(app.packageName, null, null, null))
    }
    val result: Any?
    if (dao.getAll().size == 0) {
        fragment.X().stopService(Intent(fragment.X(), AppLockService::class.java))
        result = fragment.X().stopService(Intent(fragment.X(), ScreenOnOffService::class.java))
    } else {
        val lockIntent = Intent(fragment.X(), AppLockService::class.java)
        // Stop then start restarts each service even if it is already running.
        fragment.X().stopService(lockIntent)
        fragment.X().startService(lockIntent)
        val screenIntent = Intent(fragment.X(), ScreenOnOffService::class.java)
        fragment.X().stopService(screenIntent)
        result = fragment.X().startService(screenIntent)
    }
    return result
}
