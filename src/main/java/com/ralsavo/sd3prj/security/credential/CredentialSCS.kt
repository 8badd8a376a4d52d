/*
 * Keeps one credential made of a ticket and a list of strings with an absolute expiry, stored as
 * encrypted JSON through DeviceUtils under the key Cred_SCS. getInstance fills a volatile
 * companion cache once under double-checked locking. setInstance removes the cached copy and
 * stored file, then writes a seven-day record without caching it, so the next getInstance loads
 * what was written. isExpired checks only the cached copy, with a five-minute margin.
 */
package com.ralsavo.sd3prj.security.credential

import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.security.LCApplication
import com.google.gson.Gson
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import com.google.gson.reflect.TypeToken

class CredentialSCS private constructor(val ticket: String, val dsList: ArrayList<String>, private val expireTime: Long
) : Serializable{
    companion object {
        private const val DATA = "Cred_SCS"

        @Volatile
        private var instance: CredentialSCS? = null

        private val itemType = object : TypeToken<CredentialSCS>() {}.type

        fun getInstance(): CredentialSCS? {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        val data = DeviceUtils.readEncryptedString(DATA)
                        if (!data.isNullOrEmpty())
                            try {
                                // Gson rebuilds dsList from the JSON array. On any failure the
                                // trace is printed and the cache stays empty for a later retry.
                                instance = Gson().fromJson(data, itemType)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                    }
                }
            }
            return instance
        }

        /**
         * Override the current instance with a new one
         * @param ticket ticket string
         * @param dsList the string list
         */
        fun setInstance(ticket: String, dsList: ArrayList<String>): Boolean {
            synchronized(this) {
                delInstance()
                // 604,800,000 ms equals seven days from the moment of writing.
                val expire = System.currentTimeMillis() + (604_800_000)
                val data =
                    Gson().toJson(CredentialSCS(ticket, dsList, expire), itemType)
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
                // Because and does not short-circuit, delete runs even when exists is false; the
                // result is true only when a file was present and removed.
                return path.exists() and path.delete()
            }
        }
    }

    /**
     * Returns true if the time left is less than 5 mins
     * This function does not allow to load from local file
     */
    fun isExpired() = System.currentTimeMillis() + (300_000) > (instance?.expireTime ?: 0L)

    /**
     * With nothing cached the expiry is taken as 0, so the result is true. With expiry 400,000 ms
     * away it is false, since now + 300,000 is still below it.
     */
    override fun toString() = "CredentialSCS(ticket='$ticket', dsList=$dsList, expireTime=$expireTime)"
}
