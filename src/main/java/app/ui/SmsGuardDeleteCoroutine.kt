/*
 * Deletes the fragment's selected records from the database and from its records list, then on the
 * main thread removes them from the adapter, refreshes the view and clears the selection.
 * deleteRecords and SmsGuardDeleteCoroutine expose the private deleteData.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SmsGuardRecordFragment.deleteData() {
    LCApplication.getInstance().database.smsGuardDao().delete(selectedRecords)

    records.removeAll(selectedRecords.toList())

    // update the list on the main thread
    withContext(Dispatchers.Main) {
        val itemCount = contentAdapter.itemCount

        contentAdapter.recordList.removeAll(selectedRecords.toList())
        // With 5 rows and 2 selected, rows 0 to 2 are marked changed and positions 3 and 4 are
        // removed.
        contentAdapter.notifyItemRangeChanged(0, contentAdapter.itemCount)
        contentAdapter.notifyItemRangeRemoved(contentAdapter.itemCount, itemCount - contentAdapter.itemCount)

        updateView(false)

        selectedRecords.clear()
    }
}

suspend fun SmsGuardRecordFragment.deleteRecords() = deleteData()

/** The delete as the block withContext runs. */
class SmsGuardDeleteCoroutine(private val fragment: SmsGuardRecordFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.deleteData()
}
