package com.ralsavo.sd3prj.security.antivirus

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import antivirus.database.AvScanDBHelper
import antivirus.database.AvScanEngine
import app.dialog.AppDialogs
import av.scan.ScanCache
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** What the antivirus job tests share: fresh engine singletons, APKs to scan, the server's signatures. */
object AvTestKit {
    val app: LCApplication get() = LCApplication.getInstance()

    /** The engine's singletons, the SCS ticket and the tracked dialog outlive a test's application. */
    fun reset() {
        for (c in listOf(AvScanEngine::class.java, AvScanDBHelper::class.java, av.scan.AvScanEngine::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        ScanCache.instance = null
        // A ticket of an earlier test's server
        CredentialSCS.delInstance()
        AppDialogs.currentDialog = null
    }

    /** An APK file (a zip holding [dex] as classes.dex) named after [pkg]. */
    fun apk(pkg: String, dex: String = pkg, dir: File = app.filesDir): File {
        val apk = File(dir, "$pkg.apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("classes.dex")); it.write(dex.toByteArray())
        }
        return apk
    }

    fun info(pkg: String, apk: File) = PackageInfo().apply {
        packageName = pkg
        versionName = "1.0"
        signatures = arrayOf(Signature("0a0b"))
        applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path; publicSourceDir = apk.path }
    }

    /** Installs [pkg] from an APK made for it. */
    fun install(pkg: String): PackageInfo = info(pkg, apk(pkg)).also { shadowOf(app.packageManager).installPackage(it) }

    /** Loads the local server's signature set into the engine, as an update does. */
    fun loadServerSignatures() {
        runBlocking { APIService.getSignature("0000000000") {} }
        val engine = AvScanEngine.getInstance(app)
        assertTrue(runBlocking { engine.updateDatabase(File(app.filesDir, "avraw").inputStream()) })
    }

    /** Idles the main looper until [done] holds, or fails after [seconds]. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
