package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 허용 URL 변경
 */
class WebProtectionAddDataLoader(
    private val entry: WebProtectionWhitelist,
    private val fragment: WebProtectionRecordFragment
) {

    /**
     * URL 추가
     */
    suspend fun run() = addData()

    private suspend fun addData() {
        val lcAppDb = LCApplication.instance.database

        // The entry is added to the stored whitelist before its URL is recorded in
        // disabledUrls.
        lcAppDb.webProtectionWhitelistDao()
            .insert(entry)
        fragment.disabledUrls.add(entry.url)
        // updateView touches views, so it runs on the main thread.
        withContext(Dispatchers.Main) { fragment.updateView(false) }
    }
}
