/*
 * Opens the encrypted database through the helper, checks its tables and reads its schema version
 * on the IO dispatcher. A version above 3 counts as a failure, like any other exception. On
 * failure the "mallist_backup" file is restored over "mallist" and the database is reopened. If
 * the restore fails, a load-failure error wrapping the original cause is thrown.
 */
package antivirus.database

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logger.Logger

class LoadDatabaseCoroutine(private val helper: AvScanDBHelper) {
    suspend operator fun invoke() {
        try {
            helper.database = helper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER")
            helper.checkTables()
            val version = withContext(Dispatchers.IO) {
                DbVersionCoroutine(helper).invoke()
            }
            // Versions up to 3 are accepted. A 4 throws here and is caught below, so it also
            // triggers the backup restore.
            if (version > 3) {
                throw AvException(AvErrorType.AV_DATABASE_UNSUPPORTED_VER)
            }
        } catch (e: Exception) {
            // Fall back to the backup copy and reopen it
            val recovered = AvScanDBHelper.restoreBackup(helper,
                LCApplication.getInstance().getDatabasePath("mallist"),
                LCApplication.getInstance().getDatabasePath("mallist_backup")
            )
            Logger.e("Recover database = $recovered")
            if (!recovered) {
                throw AvException(AvErrorType.AV_DATABASE_LOAD_FAILURE, e)
            } else {
                helper.database = helper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER")
                // After a restore the tables are checked again, but the version check is not
                // repeated.
                helper.checkTables()
            }
        }
    }
}
