/*
 * Adds a blocked record's URL to the web protection whitelist, stamped with the current time.
 */
package app.ui

import com.ralsavo.sd3prj.security.database.WebProtectionDao
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao

class WebProtectionRecordSaver(
    private val fragment: WebProtectionRecordFragment,
    private val record: WebProtectionDao.WebProtectionRecord
) {

    suspend fun save() {
        val time = System.currentTimeMillis()
        val entry = WebProtectionWhitelistDao.WebProtectionWhitelist(record.url, time)
        // The fragment performs the insert. This method only builds the entry.
        return fragment.insertWhitelist(entry)
    }
}
