/*
 * Keeps settings in private SharedPreferences files, one file per category, and computes hex
 * digests. get, put and remove open the category's file on each call. The file and document
 * digests share one reader, digest, which reads the stream in 8192-byte blocks and returns null on
 * any failure. hash digests bytes that are already in memory.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import androidx.documentfile.provider.DocumentFile
import com.ralsavo.sd3prj.security.LCApplication
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * The app's preferences, one SharedPreferences file per category, and the digests of bytes, files and
 * documents.
 */
object Analytics {
    /**
     * Each category name maps to its own file, and the same name always returns the same file.
     */
    private fun prefs(category: String): SharedPreferences =
        LCApplication.getInstance().getSharedPreferences(category, Context.MODE_PRIVATE)

    /** The value stored under [key] in [category], or [default] when there is none. */
    @JvmStatic
    fun get(default: Any?, key: String, category: String): Any? {
        val prefs = prefs(category)
        // The value comes back as the type it was stored with.
        return if (prefs.contains(key)) prefs.all[key] else default
    }

    @JvmStatic
    fun put(value: Any?, key: String, category: String) {
        val editor = prefs(category).edit()
        // The value's type picks the setter. Null removes the key, and any other type is stored as
        // a string: a Double 1.5 is stored as "1.5", so get returns a String for it.
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply writes to disk in the background, but get sees the new value right away.
        editor.apply()
    }

    @JvmStatic
    fun remove(key: String, category: String) {
        prefs(category).edit().remove(key).apply()
    }

    /** Hex of the SHA-1 of [bytes]. */
    @JvmStatic
    fun hash(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-1").digest(bytes))

    @JvmStatic
    fun fileMd5(file: File): String? = digest("MD5") { file.inputStream() }

    @JvmStatic
    fun fileSha256(file: File): String? = digest("SHA-256") { file.inputStream() }

    /**
     * A null document or a null stream throws inside digest's try block, so the result is null
     * instead of a crash.
     */
    @JvmStatic
    fun documentMd5(context: Context, document: DocumentFile?): String? =
        digest("MD5") { context.contentResolver.openInputStream(document!!.uri)!! }

    @JvmStatic
    fun documentSha256(context: Context, document: DocumentFile?): String? =
        digest("SHA-256") { context.contentResolver.openInputStream(document!!.uri)!! }

    /** Hex digest of a stream, or null when it cannot be read. */
    private fun digest(algorithm: String, open: () -> InputStream): String? = try {
        val md = MessageDigest.getInstance(algorithm)
        open().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                // read returns -1 at the end of the stream, and only the n bytes actually read are
                // fed to the digest.
                val n = input.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        hex(md.digest())
    } catch (e: Exception) {
        null
    }

    /**
     * Each byte becomes two hex digits with a leading zero kept: 0x0a gives "0a" and -1 gives
     * "ff". MD5 therefore yields 32 characters, SHA-1 40 and SHA-256 64.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
