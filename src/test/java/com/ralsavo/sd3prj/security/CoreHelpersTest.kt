/*
 * Checks that Analytics' preference store returns the default for a missing key, gives back each
 * value type unchanged and honours removal, and that its digest helpers return lower-case hex.
 */
package com.ralsavo.sd3prj.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.Analytics
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoreHelpersTest {
    @Test
    fun analyticsReadsDefaultsStoredValuesAndRemoves() {
        assertEquals("none", Analytics.get("none", "Missing", "TestCategory"))
        val values = listOf(true, 7, 8L, 1.5f, "text")
        values.forEachIndexed { i, value -> Analytics.put(value, "Key$i", "TestCategory") }
        // assertEquals compares boxed values, so 7 must come back as an Int and 8L as a Long for
        // this to pass.
        values.forEachIndexed { i, value -> assertEquals(value, Analytics.get(null, "Key$i", "TestCategory")) }
        Analytics.remove("Key4", "TestCategory")
        assertNull(Analytics.get(null, "Key4", "TestCategory"))
        assertEquals(true, Analytics.get(false, "Key0", "TestCategory"))
    }

    @Test
    fun digestsGiveKnownHex() {
        // The expected strings are 40, 32 and 64 hex characters long, that is 20, 16 and 32 bytes.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Analytics.hash("abc".toByteArray()))
        val file = File.createTempFile("digest", ".txt").apply { writeText("abc"); deleteOnExit() }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Analytics.fileMd5(file))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Analytics.fileSha256(file))
        // A file that does not exist gives null, not an exception.
        assertNull(Analytics.fileMd5(File(file.path + ".gone")))
    }
}
