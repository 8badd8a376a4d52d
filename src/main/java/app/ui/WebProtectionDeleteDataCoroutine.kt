package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes selectedItems back through replaceAll, then reloads so the list shows the stored rows.
 */
suspend fun WebProtectionWhiteListFragment.deleteData() {
    LCApplication.getInstance().database.webProtectionWhitelistDao().replaceAll(selectedItems)
    // Cleared before reloading so no selection carries over to the new rows.
    selectedItems.clear()
    withContext(Dispatchers.IO) {
        getData()
    }
}
