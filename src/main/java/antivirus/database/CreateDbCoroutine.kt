package antivirus.database

/**
 * Builds the signature database "mallist" from a signature set (the payload api.APIService.getSignature
 * hands over). The set's format, in which the local server (stubs/server) serves its malware list:
 *
 * UTF-8 text, one record a line, fields split by blanks; empty lines and lines starting with '#' are skipped.
 *   version <n>                         the set's version; a database above 3 is refused on load
 *   white <pkgName> <sig_sha1>          a trusted app: this package signed by this signer
 *   malware <vname> <key>=<value> ...   a threat, found when any one of its keys matches the file: pkg (its
 *                                       package name), sha1 (SHA-1 of the APK), dexsha1 (of its classes.dex),
 *                                       sigsha1 (of its first signer's certificate); hashes in hex
 * vname reads Type.AndroidOS.Family.x, as the cloud's verdicts do: Type is an AvScanType's displayName,
 * Family the malware name. The records become the tables db_info(version), white_info(pkgName, sig_sha1)
 * and mal_info(vname, pkgName, sha1, dex_sha1, sig_sha1). One version record is needed; any other line
 * spoils the set.
 */
class CreateDbCoroutine(
    private val length: Int,
    private val helper: AvScanDBHelper,
    private val password: String,
    private val bytes: ByteArray
) {
    private val keys = listOf("pkg", "sha1", "dexsha1", "sigsha1")

    operator fun invoke(): Boolean {
        val db = helper.getWritableDatabase(password)
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE db_info (version INTEGER)")
            db.execSQL("CREATE TABLE white_info (pkgName TEXT, sig_sha1 TEXT)")
            db.execSQL("CREATE TABLE mal_info (vname TEXT, pkgName TEXT, sha1 TEXT, dex_sha1 TEXT, sig_sha1 TEXT)")
            var versions = 0
            for (line in String(bytes, 0, length, Charsets.UTF_8).lines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                val f = line.split(Regex("\\s+"))
                when {
                    f[0] == "version" && f.size == 2 -> {
                        db.execSQL("INSERT INTO db_info (version) VALUES (?)", arrayOf<Any?>(f[1].toInt()))
                        versions++
                    }
                    f[0] == "white" && f.size == 3 ->
                        db.execSQL("INSERT INTO white_info (pkgName, sig_sha1) VALUES (?, ?)", arrayOf<Any?>(f[1], f[2].lowercase()))
                    f[0] == "malware" && f.size > 2 -> {
                        val match = f.drop(2).associate { it.substringBefore('=') to it.substringAfter('=', "") }
                        if (!keys.containsAll(match.keys) || match.values.any { it.isEmpty() }) return false
                        db.execSQL("INSERT INTO mal_info (vname, pkgName, sha1, dex_sha1, sig_sha1) VALUES (?, ?, ?, ?, ?)",
                            arrayOf<Any?>(f[1], match["pkg"], match["sha1"]?.lowercase(), match["dexsha1"]?.lowercase(), match["sigsha1"]?.lowercase()))
                    }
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
