/*
 * Deletes the fragment's selected app-lock records through the DAO in the caller's context,
 * empties the selection, then builds an AppLockRecordLoader on the IO dispatcher.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteDataSuspend(fragment: AppLockRecordFragment) {
    LCApplication.getInstance().database.appLockDao().delete(fragment.selectedRecords)
    fragment.selectedRecords.clear()
    withContext(Dispatchers.IO) {
        AppLockRecordLoader(fragment)
    }
}
