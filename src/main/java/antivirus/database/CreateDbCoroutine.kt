package antivirus.database

/**
 * Builds the signature database "mallist" from a signature set (the payload api.APIService.getSignature
 * hands over). The set's format, the one the local server (stubs/server) serves:
 *
 * UTF-8 text, one record a line, fields split by a tab; blank lines and lines starting with '#' are skipped.
 *   version <n>                                   the set's version; a database above 3 is refused on load
 *   white   <pkgName> <sig_sha1>                  a trusted app: this package signed by this signer
 *   malware <vname> <sha1> <dex_sha1> <pkgName>   a threat, found when the APK's SHA-1, its classes.dex's
 *                                                 SHA-1 or its package name equals the field; "-" leaves
 *                                                 a field out
 * Hashes are hex SHA-1 (sig_sha1 of the first signer's certificate). vname reads Type.AndroidOS.Family.x
 * as the cloud's verdicts do: Type is an AvScanType's displayName, Family the malware name.
 * The records become the tables db_info(version), white_info(pkgName, sig_sha1) and
 * mal_info(vname, sha1, dex_sha1, pkgName). Exactly one version record is needed; any other line spoils the set.
 */
class CreateDbCoroutine(
    private val length: Int,
    private val helper: AvScanDBHelper,
    private val password: String,
    private val bytes: ByteArray
) {
    operator fun invoke(): Boolean {
        val db = helper.getWritableDatabase(password)
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE db_info (version INTEGER)")
            db.execSQL("CREATE TABLE white_info (pkgName TEXT, sig_sha1 TEXT)")
            db.execSQL("CREATE TABLE mal_info (vname TEXT, sha1 TEXT, dex_sha1 TEXT, pkgName TEXT)")
            var versions = 0
            for (line in String(bytes, 0, length, Charsets.UTF_8).lines()) {
                if (line.isBlank() || line.startsWith("#")) continue
                val f = line.trimEnd('\r').split('\t').map { if (it == "-") null else it }
                when {
                    f[0] == "version" && f.size == 2 -> {
                        db.execSQL("INSERT INTO db_info (version) VALUES (?)", arrayOf<Any?>(f[1]!!.toInt()))
                        versions++
                    }
                    f[0] == "white" && f.size == 3 ->
                        db.execSQL("INSERT INTO white_info (pkgName, sig_sha1) VALUES (?, ?)", arrayOf<Any?>(f[1], f[2]?.lowercase()))
                    f[0] == "malware" && f.size == 5 && f[1] != null ->
                        db.execSQL("INSERT INTO mal_info (vname, sha1, dex_sha1, pkgName) VALUES (?, ?, ?, ?)",
                            arrayOf<Any?>(f[1], f[2]?.lowercase(), f[3]?.lowercase(), f[4]))
                    else -> return false
                }
            }
            if (versions != 1) return false
            db.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            return false
        } finally {
            db.endTransaction()
            db.close()
        }
    }
}
