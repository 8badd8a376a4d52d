/*
 * Removes the fragment's selected records from the database, its records list and the adapter,
 * then refreshes the list on the main thread and clears the selection.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WebProtectionRecordFragment.deleteData() {
    LCApplication.getInstance().database.webProtectionDao().delete(selectedRecords)

    records.removeAll(selectedRecords.toList())

    // update the list on the main thread
    withContext(Dispatchers.Main) {
        val itemCount = contentAdapter.itemCount

        contentAdapter.recordList.removeAll(selectedRecords.toList())
        // Every old row is reported removed, then every remaining row is reported inserted.
        contentAdapter.notifyItemRangeRemoved(0, itemCount)
        contentAdapter.notifyItemRangeInserted(0, contentAdapter.itemCount)

        updateView(false)

        selectedRecords.clear()
    }
}
