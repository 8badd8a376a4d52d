package antivirus.database

import av.scan.AvScanFile
import av.scan.AvScanResult
import av.scan.AvScanType
import av.scan.BatchScanner

/**
 * The local batch scanner: each file's verdict from the signature database. A package whose signer
 * white_info trusts is WHITE; a file whose package, SHA-1, classes.dex SHA-1 or signer is in mal_info gets
 * the type and name its vname tells (as the cloud's verdicts do); any other is CLEAN.
 */
class DialogUtils private constructor(private val helper: AvScanDBHelper) : BatchScanner {
    override suspend fun scan(files: ArrayList<AvScanFile>): List<AvScanResult> {
        val db = helper.database ?: throw AvException(AvErrorType.AV_DATABASE_IS_NULL)
        return files.map { file ->
            if (file.sigSha1 != null && WhiteCheckCoroutine(helper, file.packageName, file.sigSha1).invoke()) {
                AvScanResult(file, AvScanType.WHITE, null, System.currentTimeMillis())
            } else {
                val vname = try {
                    val cursor = db.query(
                        "SELECT vname FROM mal_info WHERE pkgName = ? OR sha1 = ? OR dex_sha1 = ? OR sig_sha1 = ?",
                        arrayOf<Any?>(file.packageName, file.sha1?.lowercase(), file.dexSha1?.lowercase(), file.sigSha1?.lowercase())
                    )
                    val found = if (cursor.moveToFirst()) cursor.getString(0) else null
                    cursor.close()
                    found
                } catch (e: Exception) {
                    throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE, e)
                }
                val name = vname?.split(".")
                val type = if (name?.size == 4) AvScanType.values().find { it.displayName == name[0] } else null
                AvScanResult(file, type ?: AvScanType.CLEAN, if (type != null) name!![2] else null, System.currentTimeMillis())
            }
        }
    }

    companion object {
        @Volatile private var instance: DialogUtils? = null

        @Synchronized
        fun getInstance(helper: AvScanDBHelper): DialogUtils {
            if (instance?.helper !== helper) {
                instance = DialogUtils(helper)
            }
            return instance!!
        }
    }
}
