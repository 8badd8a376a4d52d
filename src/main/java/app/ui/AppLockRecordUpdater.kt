/*
 * Swaps the fragment's list contents for a new set of app lock records and shows the empty-list
 * text when there are none.
 */
package app.ui

import android.view.View
import com.ralsavo.sd3prj.security.database.AppLockDao

class AppLockRecordUpdater(
    private val fragment: AppLockRecordFragment,
    private val records: List<AppLockDao.AppLockRecord>
) {

    fun run() {
        fragment.contentAdapter.let {
            // The count is read before clearing, so the removal notice covers exactly the rows
            // that were on screen.
            val oldSize = it.itemCount
            it.records.clear()
            it.notifyItemRangeRemoved(0, oldSize)
            it.records.addAll(records)
            it.notifyItemRangeInserted(0, it.itemCount)
            // With zero records the "no items" text shows. The non-null assertion throws if the
            // fragment's view binding has already been released.
            fragment.binding!!.tvNoItems.visibility = if (it.itemCount != 0) View.GONE else View.VISIBLE
        }
    }
}
