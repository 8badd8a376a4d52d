/*
 * Holds a single id-token credential with a uid and an absolute expiry, stored as encrypted JSON
 * through DeviceUtils under the key Cred_Lionic. getInstance loads it once into a volatile
 * companion field under double-checked locking, then returns the cached copy. setInstance and
 * delInstance take the same companion lock, so a clear-and-write cannot interleave with a load.
 * setInstance leaves the cache empty, so the new record is only seen after the next getInstance.
 */
package com.ralsavo.sd3prj.security.credential

import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.security.LCApplication
import com.google.gson.Gson
import java.io.File
import com.google.gson.reflect.TypeToken

class CredentialLionic private constructor(val idToken: String, val uid: String, private val expireTime: Long) {
    companion object {
        private const val DATA = "Cred_Lionic"

        @Volatile
        private var instance: CredentialLionic? = null

        private val itemType = object : TypeToken<CredentialLionic>() {}.type

        fun getInstance(): CredentialLionic? {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        val data = DeviceUtils.readEncryptedString(DATA)
                        if (!data.isNullOrEmpty())
                            try {
                                instance = Gson().fromJson(data, itemType)
                            } catch (e: Exception) {
                                // A parse failure is only printed and instance stays null, so the
                                // next call reads storage again.
                                e.printStackTrace()
                            }
                    }
                }
            }
            return instance
        }

        /**
         * Override the current instance with a new one
         */
        fun setInstance(idToken: String, uid: String, seconds: Int): Boolean {
            synchronized(this) {
                delInstance()
                // Seconds are widened to Long before multiplying, so large values do not overflow
                // Int: 3,600 becomes 3,600,000 ms.
                val expire = System.currentTimeMillis() + (seconds * 1_000L)
                val data =
                    Gson().toJson(CredentialLionic(idToken, uid, expire), itemType)
                return DeviceUtils.writeEncryptedString(DATA, data)
            }
        }

        /**
         * Remove current instance from memory and local file
         */
        fun delInstance(): Boolean {
            synchronized(this) {
                instance = null

                val path: File =
                    LCApplication.instance.getFileStreamPath(DATA)
                // Both checks always run because and does not short-circuit; false means the file
                // was absent or could not be deleted.
                return path.exists() and path.delete()
            }
        }
    }

    /**
     * Returns true if no instance is held in memory
     * This function does not allow to load from local file
     */
    fun isExpired() = instance == null

    /**
     * True whenever the companion cache is empty, including right after setInstance until
     * getInstance runs; expireTime is not consulted.
     */
    override fun toString() = "CredentialLionic(idToken='$idToken', uid='$uid', expireTime=$expireTime)"
}
