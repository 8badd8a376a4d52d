/*
 * Loads the package's lock schedules from the database, then on the main thread replaces the
 * adapter list and toggles the empty-state label.
 */
package app.ui

import android.view.View
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 예약 잠금 데이터 로더
 */
class AppLockScheduleDataLoader(
    private val fragment: AppLockScheduleFragment
) {

    /**
     * 스케쥴 데이터 로드
     */
    suspend fun load() {

        val newList: MutableList<AppLockSchedule> = ArrayList()
        // An empty package name skips the query, so the adapter ends up cleared and the empty
        // label shown.
        if (fragment.packageName.isNotEmpty()) {
            val lcAppDb = LCApplication.instance.database
            val dao = lcAppDb.appLockScheduleDao()
            newList.addAll(dao.findByDay(fragment.packageName))
        }
        withContext(Dispatchers.Main) {
            fragment.contentAdapter.apply {
                // The old size is read before clearing; e.g. 3 old rows make the removal cover
                // positions 0 to 2 before newList's rows are inserted.
                val oldSize = itemCount
                appLockScheduleList.clear()
                notifyItemRangeRemoved(0, oldSize)
                appLockScheduleList.addAll(newList)
                notifyItemRangeInserted(0, itemCount)
                fragment.binding!!.tvNoItems.visibility = if (itemCount == 0) View.VISIBLE else View.GONE
            }
        }
    }
}
