/*
 * Keeps one credential made of a ticket, uid, paid and sub types and an absolute expiry, stored as
 * encrypted JSON through DeviceUtils under the key Cred_FET. getInstance loads it once into a
 * volatile companion field under double-checked locking. setInstance clears the cached copy and
 * the stored file, then writes a new record without caching it, so the next getInstance reads it
 * back. isExpired judges the cached copy with a five-minute margin.
 */
package com.ralsavo.sd3prj.security.credential

import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.security.LCApplication
import com.google.gson.Gson
import java.io.File
import com.google.gson.reflect.TypeToken

class CredentialFET private constructor(val ticket: String, val uid: String, val paidType: Int, val subType: Int,
                                        private val expireTime: Long) {
    companion object {
        private const val DATA = "Cred_FET"

        @Volatile
        private var instance: CredentialFET? = null

        private val itemType = object : TypeToken<CredentialFET>() {}.type

        fun getInstance(): CredentialFET? {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        val data = DeviceUtils.readEncryptedString(DATA)
                        if (!data.isNullOrEmpty())
                            try {
                                // Bad or unreadable JSON is only printed; instance stays null, so
                                // the next call tries the load again.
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
         */
        fun setInstance(ticket: String, uid: String, paidType: Int, subType: Int): Boolean {
            synchronized(this) {
                delInstance()
                // 604,800,000 ms is seven days, so the record expires a week after it is written.
                val expire = System.currentTimeMillis() + (604_800_000)
                val data =
                    Gson().toJson(CredentialFET(ticket, uid, paidType, subType, expire), itemType)
                return DeviceUtils.writeEncryptedString(DATA, data)
            }
        }

        /**
         * Remove current instance from memory and local file
         */
        private fun delInstance(): Boolean {
            synchronized(this) {
                instance = null

                val path: File =
                    LCApplication.instance.getFileStreamPath(DATA)
                // and does not short-circuit, so delete is still attempted; the result is true
                // only if the file existed and was removed, and setInstance ignores it.
                return path.exists() and path.delete()
            }
        }
    }

    /**
     * Returns true if the time left is less than 5 mins
     */
    fun isExpired() = System.currentTimeMillis() + (300_000) > (instance?.expireTime ?: 0L)

    /**
     * Uses the cached instance's expireTime, or 0 when nothing is cached. For example, with expiry
     * 200,000 ms away, now + 300,000 exceeds it, so the result is true.
     */
    override fun toString() = "CredentialFET(ticket='$ticket', uid='$uid', paidType='$paidType', subType='$subType', expireTime=$expireTime)"
}
