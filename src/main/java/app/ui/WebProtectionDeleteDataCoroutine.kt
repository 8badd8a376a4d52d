package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes selectedItems from the stored whitelist, then reloads so the list shows the stored rows.
 */
suspend fun WebProtectionWhiteListFragment.deleteData() {
    LCApplication.getInstance().database.webProtectionWhitelistDao().delete(ArrayList(selectedItems))
    // Cleared before reloading so no selection carries over to the new rows.
    selectedItems.clear()
    withContext(Dispatchers.IO) {
        getData()
    }
}

/** The whitelist screen's delete, under the name its caller uses. */
suspend fun WebProtectionDeleteDataCoroutine(fragment: WebProtectionWhiteListFragment) = fragment.deleteData()
