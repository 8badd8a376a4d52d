/*
 * Replaces the database with bytes read from a stream. It closes the helper, renames the current
 * file to the backup name and buffers the whole stream in memory. CreateDbCoroutine then builds
 * the new database on the IO dispatcher, and the backup is deleted afterwards. Any exception
 * restores the backup, and only a failed restore is rethrown. The return value is true only when
 * the database was created and no backup file remains.
 */
package antivirus.database

import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logger.Logger
import java.io.ByteArrayOutputStream
import java.io.InputStream

class UpdateDatabaseCoroutine(private val helper: AvScanDBHelper, private val input: InputStream) {
    suspend operator fun invoke(): Boolean {
        val outputBuffer = ByteArrayOutputStream()
        var result = false
        val currentFile = LCApplication.getInstance().getDatabasePath("mallist")
        val backupFile = LCApplication.getInstance().getDatabasePath("mallist_backup")
        try {
            helper.close()
            // Keep the current database as a backup before replacing it
            if (!currentFile.exists() || currentFile.renameTo(backupFile)) {
                val buffer = ByteArray(4096)
                var read = input.read(buffer)
                // read returns -1 at end of stream, and a 0 also ends the copy.
                while (read > 0) {
                    outputBuffer.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                outputBuffer.flush()
                val outputData = outputBuffer.toByteArray()
                val outputLength = outputBuffer.size()
                val created = withContext(Dispatchers.IO) {
                    CreateDbCoroutine(outputLength, helper, "DB_PASSWORD_PLACEHOLDER", outputData).invoke()
                }
                if (!created) {
                    Logger.e("Error: Create DB is error")
                    throw AvException(AvErrorType.AV_DATABASE_UPDATE_FAILURE)
                }
                val shouldDelete = backupFile.exists()
                val deleted = backupFile.delete()
                Logger.d("Exist = $shouldDelete, Delete = $deleted")
                // With no backup present the result is true. With one present, it is true only if
                // the delete succeeded.
                result = !shouldDelete || deleted
            }
        } catch (e: Exception) {
            // This also runs when creation fails or when close throws before any rename. The
            // result stays false even after a successful restore.
            val recovered = AvScanDBHelper.restoreBackup(helper, currentFile, backupFile)
            Logger.e("Recover database = $recovered")
            if (!recovered) {
                throw AvException(AvErrorType.AV_DATABASE_UPDATE_FAILURE, e)
            }
        } finally {
            outputBuffer.close()
            // The stream is closed on every path, so the caller cannot read it again afterwards.
            input.close()
        }
        return result
    }
}
