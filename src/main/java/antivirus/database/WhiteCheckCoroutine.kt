/*
 * Reports whether a package name and lowercased signature SHA-1 pair exists in the white_info
 * table. It returns false without querying when the helper's hasWhite flag is off.
 */
package antivirus.database

class WhiteCheckCoroutine(
    private val helper: AvScanDBHelper,
    private val packageName: String,
    private val sigSha1: String
) {
    suspend operator fun invoke(): Boolean {
        // A missing database throws before the try, so it surfaces as AV_DATABASE_IS_NULL rather
        // than a query failure.
        val db = helper.database ?: throw AvException(AvErrorType.AV_DATABASE_IS_NULL)
        var result: Boolean
        result = try {
            if (helper.hasWhite) {
                val cursor = db.query(
                    "SELECT * FROM white_info WHERE pkgName = ? AND sig_sha1 = ?",
                    arrayOf<Any>(packageName, sigSha1.lowercase())
                )
                val found = cursor.count > 0
                cursor.close()
                found
            } else false
        } catch (e: Exception) {
            throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
        }
        return result
    }
}
