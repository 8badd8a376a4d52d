/*
 * Drives the scan engine under Robolectric against real APK zips registered with the shadow
 * package manager. setUp nulls three singletons and the scan cache, so each test's engine is built
 * against that test's application. Engine calls go through await, which runs them on the IO
 * dispatcher while pumping the main looper, where the engine delivers its callbacks. The tests
 * check that local verdicts match the cloud's, that whole-APK and dex hashes match, that the
 * engine recovers from a failed scan or a bad set, that the storage walk skips an unlistable
 * folder, and that result ordering is antisymmetric.
 */
package antivirus.database

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import av.scan.AvScanFile
import av.scan.AvScanResult
import av.scan.AvScanType
import av.scan.ScanCache
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.server.LocalServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AvScanEngineTest {
    private val app = LCApplication.instance
    private lateinit var engine: AvScanEngine

    @Before
    fun setUp() {
        // The singletons outlive a test's application
        for (c in listOf(AvScanEngine::class.java, AvScanDBHelper::class.java, av.scan.AvScanEngine::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        ScanCache.instance = null
        engine = AvScanEngine.getInstance(app)
    }

    /** Runs [block] off the main thread while the main looper serves the engine's callbacks. */
    private fun <T> await(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        while (!job.isCompleted) {
            // Without idling, callbacks posted to the main looper never run, so the job would
            // never complete.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    /**
     * Two lower-case hex digits per byte, the same form the sets written below use.
     */
    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    /** An APK (a zip holding [dex] as classes.dex) installed as [pkg]. */
    private fun install(pkg: String, dex: String): File {
        val apk = File(app.filesDir, "$pkg.apk")
        ZipOutputStream(apk.outputStream()).use {
            // The manifest entry holds the package name, so each APK's whole-file hash differs
            // even when two APKs share the same dex text.
            it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(pkg.toByteArray())
            it.putNextEntry(ZipEntry("classes.dex")); it.write(dex.toByteArray())
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            // Every installed package carries this same signature.
            signatures = arrayOf(Signature("0a0b"))
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path; publicSourceDir = apk.path }
        })
        return apk
    }

    private fun load(set: File) {
        // The update must succeed before load, because load reads the set that updateDatabase
        // stored.
        assertTrue(await { engine.updateDatabase(set.inputStream()) })
        await { engine.loadDB() }
    }

    private fun scanApps(cloud: Boolean): Map<String, Pair<AvScanType, String?>> {
        await { engine.runScan(app, cloud, true, false, null) {} }
        assertTrue(engine.isFinished())
        // Results are keyed by package name, so a later result for the same package replaces an
        // earlier one.
        return engine.getResults().associate { it.avScanFile.packageName to (it.avScanType to it.malwareName) }
    }

    @Test
    fun serverSignaturesGiveTheVerdictsTheCloudGives() {
        install("com.example.fakebank", "bank")
        install("com.example.clean", "clean")
        val server = LocalServer.start()
        try {
            // The test relies on this call having saved the server's set as "avraw" in filesDir,
            // which is the file loaded next.
            assertNotNull(await { APIService.getSignature("0000000000") {} })
            load(File(app.filesDir, "avraw"))
            assertTrue(engine.loaded)
            assertEquals(3, DbVersionCoroutine(AvScanDBHelper.getInstance()).invoke())
            val local = scanApps(false)
            assertEquals(AvScanType.TROJAN to "FakeBank", local["com.example.fakebank"])
            assertEquals(AvScanType.CLEAN to null, local["com.example.clean"])
            // The cloud path reads no local database
            AvScanDBHelper.getInstance().close()
            // The local database is closed, so equal maps show that the cloud scan reached the
            // same verdicts without it.
            assertEquals(local, scanApps(true))
        } finally {
            server.stop()
        }
    }

    @Test
    fun apkAndDexHashesMatch() {
        val whole = install("com.example.whole", "whole")
        install("com.example.dex", "evil dex")
        load(File(app.filesDir, "set").apply {
            // The first record hashes the whole APK file. The second hashes only the dex text, so
            // com.example.dex can match only through its classes.dex entry.
            writeText("version 3\nmalware Trojan.AndroidOS.Whole.a sha1=${sha1(whole.readBytes())}\n" +
                "malware Spyware.AndroidOS.Dex.b dexsha1=${sha1("evil dex".toByteArray())}\n")
        })
        val results = scanApps(false)
        assertEquals(AvScanType.TROJAN to "Whole", results["com.example.whole"])
        assertEquals(AvScanType.SPYWARE to "Dex", results["com.example.dex"])
    }

    @Test
    fun aFailedScanLeavesTheEngineFree() {
        install("com.example.clean", "clean")
        load(File(app.filesDir, "set").apply { writeText("version 3\n") })
        // The cloud is unreachable
        System.setProperty(Cloud.PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            assertThrows(IOException::class.java) { await { engine.runScan(app, true, true, false, null) {} } }
        } finally {
            // Cleared in finally so later tests use the default cloud address.
            System.clearProperty(Cloud.PROPERTY)
        }
        // The local scan after the failure has to run to completion, so the failed cloud scan must
        // have left the engine free.
        assertEquals(AvScanType.CLEAN to null, scanApps(false)["com.example.clean"])
    }

    @Test
    fun aBadSetLeavesTheEngineLoadable() {
        val bad = File(app.filesDir, "bad").apply { writeText("not a signature set\n") }
        // A set with no "version" header makes updateDatabase throw, not return false.
        assertThrows(AvException::class.java) { await { engine.updateDatabase(bad.inputStream()) } }
        load(File(app.filesDir, "set").apply { writeText("version 3\n") })
        assertTrue(engine.loaded)
    }

    @Test
    fun storageWalkPassesAnUnlistableFolder() {
        val apk = File(app.filesDir, "x.apk").apply { writeText("apk") }
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = "com.example.file" })
        val unlistable = object : File(app.cacheDir.path) {
            // Returning null stands for a folder whose contents cannot be read. The walk must pass
            // over it and still reach the APK.
            override fun listFiles(filter: FileFilter?): Array<File>? = null
        }
        val root = object : File(app.filesDir.path) {
            override fun listFiles(filter: FileFilter?): Array<File> = arrayOf(unlistable, apk)
        }
        val found = ArrayList<AvScanFile>()
        await { engine.recursiveFileStorage(app, engine.engine, null, root, found) }
        assertEquals(listOf("com.example.file"), found.map { it.packageName })
    }

    @Test
    fun threatsOrderConsistently() {
        val files = listOf("b", "a").map { AvScanFile(AvScanFile.FileType.FILE, it, it, it, null, it, "Download", null, null, null, 0, 0) }
        val a = AvScanResult(files[0], AvScanType.VIRUS, "x", 0)
        val b = AvScanResult(files[1], AvScanType.WORM, "y", 0)
        // Swapping the two arguments must flip the sign, whichever threat type ranks higher.
        assertEquals(-a.compareTo(b), b.compareTo(a))
    }
}
