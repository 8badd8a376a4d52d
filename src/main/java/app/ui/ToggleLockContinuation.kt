package app.ui

import android.view.View
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches the lock state of [app]: stores it and restarts the lock services in the background,
 * then refreshes the row of [holder].
 */
suspend fun toggleAppLock(
    fragment: AppLockSettingsFragment,
    app: AppLockSettingsFragment.AppInfo,
    holder: AppLockSettingsFragment.AppListAdapter.AppLockViewHolder
) {
    fragment.setProgressVisible(true)

    // The database and service calls run off the main thread.
    withContext(Dispatchers.IO) {
        updateAppLock(app, fragment)
    }

    // Flipped only after updateAppLock, which reads the old isLock to choose between delete and
    // insert.
    app.isLock = !app.isLock
    holder.binding.ivSchedule.setVisibility(if (app.isLock) View.VISIBLE else View.GONE)
    holder.binding.ivLock.setImageResource(if (app.isLock) R.drawable.ic_lock else R.drawable.ic_unlock)
    fragment.setProgressVisible(false)
}
