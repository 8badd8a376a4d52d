/*
 * Loads all whitelist rows from the database and passes them to updateAdapter.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WebProtectionWhiteListFragment.getData() {
    val newList = ArrayList<WebProtectionWhitelist>()
    newList.addAll(LCApplication.getInstance().database.webProtectionWhitelistDao().getAll())
    // Views may only change on the main thread; the query itself runs on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        updateAdapter(newList)
    }
}

/** The whitelist screen's load, under the name its caller uses. */
suspend fun WebProtectionLoadDataCoroutine(fragment: WebProtectionWhiteListFragment) = fragment.getData()
