/*
 * Checks that the local test server refuses an activation code sent with a sign-in token:
 * getLicenseActivation returns false and no licence is stored afterwards.
 */
package com.ralsavo.sd3prj.security.main

import app.license.License
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.server.LocalServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseActivationTest {
    @Test
    fun activationCodeIsRefusedAndGrantsNoLicence() = runBlocking {
        val server = LocalServer.start()
        try {
            // The licence is cleared first, so a null from load() can only mean that the refused
            // activation stored nothing.
            License.clear()
            assertFalse(APIService.getLicenseActivation("id-token", "ABCD-EFGH-IJKL-MNOP"))
            assertNull(License.load())
        } finally {
            server.stop()
        }
    }
}
