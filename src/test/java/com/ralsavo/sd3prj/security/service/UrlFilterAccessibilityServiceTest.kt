/*
 * Checks the URL filter's block path. The local server supplies the ratings, blockPageCoroutine
 * runs for a rated address, and the test reads the activity the service starts. It expects the
 * block page from that server, opened in the browser package that was passed in.
 */
package com.ralsavo.sd3prj.security.service

import antivirus.background.blockPageCoroutine
import com.ralsavo.sd3prj.security.server.LocalServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlFilterAccessibilityServiceTest {
    @Test
    fun maliciousUrlOpensTheBlockPageInTheBrowserThatShowedIt() {
        val server = LocalServer.start()
        // The server is stopped in finally, so a failing assertion does not leave it running into
        // later tests.
        try {
            val service = Robolectric.setupService(UrlFilterAccessibilityService::class.java)
            // The local server rates malware.example.test 20; the malicious group is on by default
            runBlocking { blockPageCoroutine(service, "malware.example.test/a", "com.example.browser", "malware.example.test") }
            val intent = shadowOf(service).nextStartedActivity
            assertEquals("com.example.browser", intent.`package`)
            val page = intent.dataString!!
            assertTrue(page, page.startsWith(server.url + "/ufs/badlink.php?"))
            // The server's rating of 20 shows up in the page as category=5.
            assertTrue(page, page.contains("&category=5&"))
            // No report address set: an empty one, not "null"
            assertTrue(page, page.endsWith("&email="))
        } finally {
            server.stop()
        }
    }
}
