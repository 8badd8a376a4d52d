/*
 * Builds the list of launchable apps for the app-lock settings screen and hands it to that
 * fragment's adapter. load asks the package manager for launcher activities and skips this app's
 * own package. It marks each entry locked when the schedule DAO returns any row for its package,
 * and sorts the entries by label. It then switches to the main thread to replace the adapter's
 * rows.
 */
package app.ui

import android.content.Intent
import android.content.pm.PackageManager
import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppListLoader(
    private val fragment: AppLockSettingsFragment
) {
    /**
     * Orders by String.compareTo, which is case-sensitive: "Zoo" sorts before "apple" because
     * uppercase letters have lower code points.
     */
    class LabelComparator : Comparator<AppLockSettingsFragment.AppInfo> {
        override fun compare(
            o1: AppLockSettingsFragment.AppInfo,
            o2: AppLockSettingsFragment.AppInfo
        ): Int {
            return o1.name.compareTo(o2.name)
        }
    }

    suspend fun run() = load()

    suspend fun load() {
        val appLockInfoList = mutableListOf<AppLockSettingsFragment.AppInfo>()
        val instance = LCApplication.getInstance()

        val appLockScheduleDao = instance.database.appLockScheduleDao()

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        val pManager = LCApplication.getInstance().packageManager

        val infoList = pManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)

        // Each launcher activity gives one entry, so a package with two launcher activities yields
        // two rows with the same package name.
        for (resolveInfo in infoList) {
            val activityInfo = resolveInfo.activityInfo
            val packageName = activityInfo.packageName
            val packageLabel = activityInfo.loadLabel(LCApplication.getInstance().packageManager)
                .toString()
            val icon = resolveInfo.activityInfo.loadIcon(LCApplication.getInstance().packageManager)

            if (packageName == fragment.requireContext().packageName) continue

            val appEntities = appLockScheduleDao.findByPackage(packageName)

            val isLock = !appEntities.isEmpty()

            appLockInfoList.add(
                AppLockSettingsFragment.AppInfo(packageName, packageLabel, icon, isLock)
            )
        }

        if (appLockInfoList.size > 1) appLockInfoList.sortWith(LabelComparator())

        withContext(Dispatchers.Main) {
            fragment.contentAdapter.let {
                // The count is read before clearing so that the removal notice covers every row
                // that was shown. The new rows are then added and announced from position 0.
                val itemCount = it.itemCount

                it.applicationDataList.clear()
                it.notifyItemRangeRemoved(0, itemCount)

                it.applicationDataList.addAll(appLockInfoList)
                it.notifyItemRangeInserted(0, it.itemCount)
            }
        }
    }
}
