package av.scan

import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * The hashes an APK is matched by, in the signature database and in the cloud: hex SHA-1 of the whole
 * file (AvScanFile.sha1) and of its classes.dex (AvScanFile.dexSha1). Null when it cannot be read.
 */
internal object ApkDigest {
    fun sha1(open: () -> InputStream?): String? = try {
        open()?.use { input ->
            val md = MessageDigest.getInstance("SHA-1")
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
            md.digest().joinToString("") { "%02x".format(it) }
        }
    } catch (e: Exception) {
        null
    }

    fun dexSha1(open: () -> InputStream?): String? = try {
        open()?.let { ZipInputStream(it) }?.use { zip ->
            var entry = zip.nextEntry
            while (entry != null && entry.name != "classes.dex") entry = zip.nextEntry
            if (entry == null) null else sha1 { zip }
        }
    } catch (e: Exception) {
        null
    }
}
