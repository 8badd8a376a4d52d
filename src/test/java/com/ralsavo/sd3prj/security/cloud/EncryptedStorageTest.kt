/*
 * Checks DeviceUtils' encrypted file store and the credential classes kept in it. A value must
 * round-trip, a missing name must read as null, and the stored bytes must not contain the
 * plaintext. Credentials are saved, read back through getInstance, and counted as expired
 * according to the expireTime in the stored JSON, which the tests overwrite directly to place it
 * near or past the current time.
 */
package com.ralsavo.sd3prj.security.cloud

import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedStorageTest {
    /**
     * Evaluated on each use, so every expiry value is built from the current time.
     */
    private val now get() = System.currentTimeMillis()

    @Test
    fun encryptedFileRoundTrip() {
        assertTrue(DeviceUtils.writeEncryptedString("SPData", "secret-password"))
        assertEquals("secret-password", DeviceUtils.readEncryptedString("SPData"))
        val raw = LCApplication.instance.getFileStreamPath("SPData").readBytes()
        // ISO_8859_1 maps each byte to one char, so any plaintext copy in the file would show up
        // in the search.
        assertFalse(String(raw, Charsets.ISO_8859_1).contains("secret-password"))
        assertNull(DeviceUtils.readEncryptedString("Missing"))
    }

    @Test
    fun networkReadsConnected() {
        assertTrue(DeviceUtils.isNetworkConnected(false))
    }

    @Test
    fun fetCredentialSavedReloadedAndExpiring() {
        assertTrue(CredentialFET.setInstance("id-token", "uid-1", 1, 2))
        val credential = CredentialFET.getInstance()!!
        assertEquals("uid-1", credential.uid)
        assertEquals(2, credential.subType)
        assertFalse(credential.isExpired())
        // less than five minutes left reads as expired
        CredentialFET.setInstance("id-token", "uid-1", 1, 2)
        // The stored JSON is overwritten with expireTime set 240,000 ms (four minutes) ahead,
        // inside that margin; getInstance reads this file, so the reloaded credential is already
        // expired.
        DeviceUtils.writeEncryptedString("Cred_FET",
            """{"ticket":"id-token","uid":"uid-1","paidType":1,"subType":2,"expireTime":${now + 240_000}}""")
        assertTrue(CredentialFET.getInstance()!!.isExpired())
    }

    @Test
    fun scsCredentialSavedReloadedAndExpiring() {
        assertTrue(CredentialSCS.setInstance("ticket-1", arrayListOf("signature")))
        val credential = CredentialSCS.getInstance()!!
        assertEquals("ticket-1", credential.ticket)
        assertEquals(listOf("signature"), credential.dsList)
        assertFalse(credential.isExpired())
        CredentialSCS.delInstance()
        assertNull(CredentialSCS.getInstance())
        // An expireTime one millisecond in the past is enough for a reloaded credential to count
        // as expired.
        DeviceUtils.writeEncryptedString("Cred_SCS", """{"ticket":"t","dsList":[],"expireTime":${now - 1}}""")
        assertTrue(CredentialSCS.getInstance()!!.isExpired())
    }

    @Test
    fun lionicCredentialKeepsLongLifetimes() {
        // The lifetime is in seconds: 2,592,000. Times 1000 that is 2,592,000,000 ms, above Int's
        // maximum of 2,147,483,647, so the 1000L keeps the product in Long.
        val thirtyDays = 30 * 24 * 3600
        assertTrue(CredentialLionic.setInstance("id-token", "uid-2", thirtyDays))
        val credential = CredentialLionic.getInstance()!!
        assertEquals("uid-2", credential.uid)
        // The expiry is read from toString because the test uses no other way to get at it; up to
        // 60 s of slack is allowed.
        val expire = Regex("expireTime=(-?\\d+)").find(credential.toString())!!.groupValues[1].toLong()
        assertTrue(expire > now + (thirtyDays - 60) * 1000L)
        assertFalse(credential.isExpired())
        // its rule: expired once the in-memory copy is dropped
        CredentialLionic.delInstance()
        assertTrue(credential.isExpired())
        assertNull(CredentialLionic.getInstance())
    }
}
