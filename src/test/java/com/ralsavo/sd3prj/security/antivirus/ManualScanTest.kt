/*
 * Robolectric tests of the scan started by tapping the scan panel on the home fragment of the main
 * premium activity. Each test starts a local server, resets the engine singletons through
 * AvTestKit and installs a clean package, then adds packages or signatures, opens the activity and
 * taps scan. The outcome is read from three places: the scan summary stored as JSON in Analytics
 * under AntivirusScanSummary, the result fragment found by its class-name tag, and the dialog
 * tracked in AppDialogs. The two cloud tests load an empty local set, so a scan that names the
 * tracker can only have asked the cloud, and they answer the consent dialog with one button or the
 * other.
 */
package com.ralsavo.sd3prj.security.antivirus

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import antivirus.database.AvScanEngine
import app.dialog.AppDialogs
import app.ui.AvScanResultFragment
import app.ui.HomeFragment
import com.google.gson.Gson
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.antivirus.AvTestKit.app
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.AvScanService
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import util.Analytics

/** Job 1: the scan started from the antivirus home. */
@RunWith(RobolectricTestRunner::class)
class ManualScanTest {
    private lateinit var server: LocalServer
    private lateinit var activity: MainPremiumActivity
    private lateinit var home: HomeFragment

    @Before
    fun setUp() {
        // Each test gets its own server and fresh singletons, and com.example.clean is installed
        // every time, so every scan has at least one harmless package beside the ones a test adds.
        server = LocalServer.start()
        AvTestKit.reset()
        AvTestKit.install("com.example.clean")
    }

    @After
    fun tearDown() = server.stop()

    private fun open() {
        // The activity is built only after the test has installed packages and loaded signatures.
        activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        // The cast throws if no HomeFragment is attached under its class-name tag.
        home = activity.supportFragmentManager.findFragmentByTag(HomeFragment::class.java.name) as HomeFragment
    }

    /**
     * The cast is to a nullable type, so a result fragment that has not been added yet gives null
     * rather than an exception.
     */
    private fun results() = activity.supportFragmentManager.findFragmentByTag(AvScanResultFragment::class.java.name) as AvScanResultFragment?

    private fun summary() = Gson().fromJson(Analytics.get(null, "AntivirusScanSummary", "AntivirusCategory") as String, AvScanService.AvScanSummary::class.java)

    /**
     * The cast throws if no dialog is tracked or if it is not an AlertDialog.
     */
    private fun dialog() = AppDialogs.currentDialog as AlertDialog

    private fun scan(): List<String> {
        home.binding.clScan.performClick()
        // A found threat opens the result fragment, while a clean scan or a cloud question shows a
        // dialog, so the wait covers both outcomes.
        AvTestKit.waitFor { results() != null || AppDialogs.currentDialog?.isShowing == true }
        // Each result becomes "package malwareName", for example "com.example.fakebank FakeBank";
        // the !! fails if the stored summary has no result list.
        return summary().avScanResultList!!.map { it.avScanFile.packageName + " " + it.malwareName }
    }

    @Test
    fun threatFoundOpensTheResults() {
        AvTestKit.install("com.example.fakebank")
        AvTestKit.loadServerSignatures()
        // With cloud scanning off, only the local signatures decide.
        Analytics.put(false, "AntivirusScanCloud", "AntivirusCategory")
        open()
        assertEquals(listOf("com.example.fakebank FakeBank"), scan())
        val ring = home.binding.circularProgressBar
        // The progress ring's maximum is the size of the engine's getResults(), compared as a
        // Float.
        assertEquals(AvScanEngine.getInstance(app).getResults().size.toFloat(), ring.progressMax)
        assertEquals(1, summary().systemCount)
        assertEquals(1, results()!!.contentAdapter.itemCount)
    }

    @Test
    fun noThreatShowsTheCleanDialog() {
        AvTestKit.loadServerSignatures()
        Analytics.put(false, "AntivirusScanCloud", "AntivirusCategory")
        open()
        // An empty list, no result fragment, and a dialog showing the all-clean message.
        assertEquals(listOf<String>(), scan())
        assertNull(results())
        assertEquals(app.getString(R.string.antivirus_scan_result_multiple_clean), dialog().findViewById<TextView>(android.R.id.message)!!.text)
    }

    // The local set lists nothing: the threat can only come from the cloud
    private fun emptySignatures() {
        // The file holds only a version line, and the update's result is not asserted here, unlike
        // in loadServerSignatures.
        val set = java.io.File(app.filesDir, "set").apply { writeText("version 3\n") }
        runBlocking { AvScanEngine.getInstance(app).updateDatabase(set.inputStream()) }
    }

    @Test
    fun cloudConsentGivenScansInTheCloud() {
        AvTestKit.install("com.example.tracker")
        emptySignatures()
        // No AntivirusScanCloud value is written in this test, and the scan waits on a consent
        // dialog.
        open()
        home.binding.clScan.performClick()
        AvTestKit.waitFor { AppDialogs.currentDialog?.isShowing == true }
        // Agreeing lets the scan go on to the cloud, which names the tracker and opens the result
        // fragment.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AvTestKit.waitFor { results() != null }
        assertEquals(true, Analytics.get(false, "AntivirusScanCloudAgree", "AntivirusCategory"))
        assertEquals(listOf("com.example.tracker Tracker"), summary().avScanResultList!!.map { it.avScanFile.packageName + " " + it.malwareName })
    }

    @Test
    fun cloudConsentRefusedSwitchesCloudOff() {
        AvTestKit.install("com.example.tracker")
        emptySignatures()
        open()
        home.binding.clScan.performClick()
        AvTestKit.waitFor { AppDialogs.currentDialog?.isShowing == true }
        // Refusing produces no result fragment, so the wait is for the stored summary instead.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AvTestKit.waitFor { Analytics.get(null, "AntivirusScanSummary", "AntivirusCategory") != null }
        // The default passed here is true, so reading false proves that a false value was stored.
        assertEquals(false, Analytics.get(true, "AntivirusScanCloud", "AntivirusCategory"))
        assertEquals(listOf<String>(), summary().avScanResultList!!.map { it.avScanFile.packageName })
        // Refusing leaves the agreement unset or false; with a default of false, the cast to
        // Boolean holds either way.
        assertFalse(Analytics.get(false, "AntivirusScanCloudAgree", "AntivirusCategory") as Boolean)
    }
}
