/*
 * Keeps scanned files in a map keyed by path, filled at construction from JSON saved in shared
 * preferences. store adds or replaces an entry and sets dirty, marking the map as changed since it
 * was loaded. The companion shares one instance and copies streams.
 */
package av.scan

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

//after we scan file. we store it as cached
class ScanCache(context: Context){

    companion object {

        /**
         * Copies in 1024-byte chunks until read returns -1. IO errors are printed, not thrown, and
         * both streams are closed either way, output first.
         */
        fun copyStream(input: InputStream, output: FileOutputStream) {
            var bytesRead: Int
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    bytesRead = input.read(buffer)
                    if (bytesRead == -1) break
                    output.write(buffer, 0, bytesRead)
                }
                output.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    output.close()
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        @Volatile
        var instance: ScanCache?=null

        /**
         * Synchronized, so concurrent first calls build only one cache. Later calls ignore their
         * context.
         */
        @Synchronized
        fun getInstance(context: Context): ScanCache {
            if (instance == null)
                instance = ScanCache(context)
            return instance!!
        }

    }

    val prefs = context.getSharedPreferences("Lionic" , Context.MODE_PRIVATE)

    var entries = LinkedTreeMap<String,AvScanFile>()
    var dirty = false
    init {
        val cache = prefs.getString("ScanCache",null)
        if (entries.isEmpty() && !TextUtils.isEmpty(cache)) {
            val type = CacheTypeToken().type
            entries = Gson().fromJson(cache, type)
        }
    }
    private class CacheTypeToken : TypeToken<Map<String,AvScanFile>>()

    fun store (file: AvScanFile){

        /**
         * A file with an existing path replaces the earlier entry.
         */
        entries[file.path] = file

        dirty = true
    }

}
