/*
 * Loads every app lock record from the database and shows them in the fragment's list. The query
 * runs on the caller's dispatcher, and only the adapter update moves to the main thread.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppLockRecordLoader(
    private val fragment: AppLockRecordFragment
) {

    suspend fun load() {
        val records = LCApplication.getInstance().database.appLockDao().getAll()
        // The adapter is updated on the main thread.
        withContext(Dispatchers.Main) {
            AppLockRecordUpdater(fragment, records).run()
        }
    }
}
