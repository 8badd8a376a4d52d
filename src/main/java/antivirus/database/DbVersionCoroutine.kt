/*
 * Reads db_info from the database the helper already holds open and returns the first row's
 * version. Nothing here opens the database, so a null one throws.
 */
package antivirus.database

/** Reads the version of the open signature database (db_info, see CreateDbCoroutine). */
class DbVersionCoroutine(private val helper: AvScanDBHelper) {
    operator fun invoke(): Int {
        val db = helper.database ?: throw AvException(AvErrorType.AV_DATABASE_IS_NULL)
        val cursor = db.query("SELECT version FROM db_info", arrayOf<Any>())
        try {
            // An empty db_info throws rather than reading as version zero.
            if (!cursor.moveToFirst()) {
                throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
            }
            return cursor.getInt(0)
        } finally {
            cursor.close()
        }
    }
}
