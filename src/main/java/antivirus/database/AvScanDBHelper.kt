package antivirus.database

import com.ralsavo.sd3prj.security.LCApplication
import net.sqlcipher.database.SQLiteDatabase
import java.io.File
import java.io.InputStream

/**
 * The local signature database "mallist", an encrypted SQLite opened with a password. CreateDbCoroutine
 * builds it from a signature set and tells its tables.
 */
class AvScanDBHelper private constructor() {
    @Volatile var database: SQLiteDatabase? = null

    /** Whether the open database has the optional white_info table. */
    var hasWhite = false

    fun getWritableDatabase(password: String): SQLiteDatabase {
        val file = LCApplication.getInstance().getDatabasePath("mallist")
        file.parentFile?.mkdirs()
        return SQLiteDatabase.openOrCreateDatabase(file, password, null)
    }

    /** Throws unless the open database has the tables a scan reads. */
    fun checkTables() {
        val db = database ?: throw AvException(AvErrorType.AV_DATABASE_IS_NULL)
        val tables = HashSet<String>()
        val cursor = db.query("SELECT name FROM sqlite_master WHERE type = ?", arrayOf<Any>("table"))
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0))
        }
        cursor.close()
        if (!tables.contains("db_info") || !tables.contains("mal_info")) {
            throw AvException(AvErrorType.AV_DATABASE_LOAD_FAILURE)
        }
        hasWhite = tables.contains("white_info")
    }

    suspend fun load() {
        LoadDatabaseCoroutine(this).invoke()
    }

    suspend fun update(input: InputStream): Boolean {
        return UpdateDatabaseCoroutine(this, input).invoke()
    }

    @Synchronized
    fun close() {
        database?.close()
        database = null
    }

    companion object {
        @Volatile private var instance: AvScanDBHelper? = null

        @Synchronized
        fun getInstance(): AvScanDBHelper {
            if (instance == null) {
                SQLiteDatabase.loadLibs(LCApplication.getInstance())
                instance = AvScanDBHelper()
            }
            return instance!!
        }

        /** Closes the database and puts [backup] in place of [current]; false when there is no backup. */
        fun restoreBackup(helper: AvScanDBHelper, current: File, backup: File): Boolean {
            helper.close()
            if (!backup.exists()) {
                return false
            }
            current.delete()
            return backup.renameTo(current)
        }
    }
}
