/*
 * Checks the signature database helper end to end: a text set goes into update, load reads it
 * back, and a scan through DialogUtils gives one verdict per file, in the order the files were
 * passed. setUp clears the helper's static instance by reflection, so each test starts from a
 * fresh helper. The tests cover matching by package, whole-file hash, dex hash and signer hash,
 * the whitelist, a failed update that keeps the earlier set, and a version load refuses.
 */
package antivirus.database

import av.scan.AvScanFile
import av.scan.AvScanType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvScanDBHelperTest {
    private lateinit var helper: AvScanDBHelper

    private val set = """
        # a signature set
        version 3
        white com.example.white ABCD
        malware Trojan.AndroidOS.FakeBank.a pkg=com.example.bank
        malware Spyware.AndroidOS.Tracker.b sha1=AA11
        malware Adware.AndroidOS.Popup.c dexsha1=bb22
        malware Riskware.AndroidOS.Rooter.d sigsha1=cc33
    """.trimIndent()

    @Before
    fun setUp() {
        // The helper outlives a test's application
        AvScanDBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        helper = AvScanDBHelper.getInstance()
    }

    private fun file(pkg: String, sha1: String? = null, dexSha1: String? = null, sigSha1: String? = null) =
        AvScanFile(AvScanFile.FileType.FILE, "$pkg.apk", pkg, pkg, "1", "/$pkg.apk", "Download", sha1, dexSha1, sigSha1, 1, 1)

    private fun verdicts(vararg files: AvScanFile) = runBlocking {
        DialogUtils.getInstance(helper).scan(arrayListOf(*files)).map { it.avScanType to it.malwareName }
    }

    @Test
    fun signatureSetGivesLocalVerdicts() = runBlocking {
        assertTrue(helper.update(set.byteInputStream()))
        helper.load()
        // DbVersionCoroutine reports the number from the set's "version" header.
        assertEquals(3, DbVersionCoroutine(helper).invoke())
        // The name is the third dot-separated part of the record, so "Trojan.AndroidOS.FakeBank.a"
        // gives TROJAN and "FakeBank". The white package gives WHITE only with the listed signer
        // hash; with "ffff" it falls through to CLEAN. File "d" matches nothing.
        assertEquals(
            listOf(
                AvScanType.TROJAN to "FakeBank", AvScanType.SPYWARE to "Tracker", AvScanType.ADWARE to "Popup",
                AvScanType.RISKWARE to "Rooter", AvScanType.WHITE to null, AvScanType.CLEAN to null, AvScanType.CLEAN to null
            ),
            verdicts(
                file("com.example.bank"), file("a", sha1 = "aa11"), file("b", dexSha1 = "bb22"), file("c", sigSha1 = "cc33"),
                file("com.example.white", sigSha1 = "abcd"), file("com.example.white", sigSha1 = "ffff"), file("d", "1", "2", "3")
            )
        )
    }

    @Test
    fun badUpdateRestoresTheBackup() = runBlocking {
        assertTrue(helper.update(set.byteInputStream()))
        // The header is valid but the record is not, so update returns false. The load that
        // follows still finds the first set's record, so the earlier set must survive the failed
        // update.
        assertFalse(helper.update("version 3\nnot a record".byteInputStream()))
        helper.load()
        assertEquals(listOf(AvScanType.TROJAN to "FakeBank"), verdicts(file("com.example.bank")))
    }

    @Test
    fun version4IsRefused() = runBlocking {
        // Update accepts version 4; the refusal comes only from load, which throws an AvException
        // whose cause carries the unsupported-version type.
        assertTrue(helper.update(set.replace("version 3", "version 4").byteInputStream()))
        try {
            helper.load()
            fail()
        } catch (e: AvException) {
            assertEquals(AvErrorType.AV_DATABASE_UNSUPPORTED_VER, (e.cause as AvException).type)
        }
    }
}
