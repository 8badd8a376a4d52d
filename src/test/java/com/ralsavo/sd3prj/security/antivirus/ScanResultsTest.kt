/*
 * Tests for the result list of a stored scan and the details dialog behind each row. setUp
 * installs com.example.fakebank with a partly bold label and an icon, writes evil.apk into the
 * external files directory, and stores a two-result summary as JSON in Analytics. Row 0 is the
 * installed app, marked TROJAN; row 1 is the downloaded file, marked ADWARE. It then opens the
 * main activity and taps the summary panel to reach the result fragment. Each test taps a row to
 * get that row's AlertDialog. The neutral button uninstalls the app or deletes the file, and the
 * negative button reports to the local server.
 */
package com.ralsavo.sd3prj.security.antivirus

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import antivirus.background.AvScanSummaryTypeToken
import app.dialog.AppDialogs
import app.ui.AvScanResultFragment
import app.ui.HomeFragment
import av.scan.AvScanFile
import av.scan.AvScanResult
import av.scan.AvScanType
import com.google.gson.Gson
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.antivirus.AvTestKit.app
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.AvScanService
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.Analytics

/** Job 2: the results of the last scan, their details and actions. */
@RunWith(RobolectricTestRunner::class)
class ScanResultsTest {
    private lateinit var server: LocalServer
    private lateinit var activity: MainPremiumActivity
    private lateinit var apk: java.io.File

    @Before
    fun setUp() {
        server = LocalServer.start()
        AvTestKit.reset()
        // A styled label, as an app may have
        val label = SpannableString("Fake Bank").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 4, 0) }
        // Only "Fake" is bold (span 0 to 4); the dialog title is still expected to read as the
        // plain text "Fake Bank".
        val installed = AvTestKit.info("com.example.fakebank", AvTestKit.apk("com.example.fakebank")).apply { applicationInfo.nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(installed)
        shadowOf(app.packageManager).setApplicationIcon(installed.packageName, ColorDrawable())
        // This file is the one the row 1 test expects to see deleted.
        apk = AvTestKit.apk("evil", dir = app.getExternalFilesDir(null)!!)
        // This local app shadows the imported AvTestKit.app for the rest of setUp. Its path is the
        // installed package's publicSourceDir, and its source is "Other".
        val app = AvScanFile(AvScanFile.FileType.PACKAGE_INFO, "base.apk", installed.packageName, "Fake Bank", "1.0",
            installed.applicationInfo.publicSourceDir, "Other", "a1", "b2", "c3", 10, 1)
        // A FILE entry with source "Download" and no values in the three fields the app entry
        // fills with a1, b2 and c3.
        val file = AvScanFile(AvScanFile.FileType.FILE, apk.name, "com.example.evil", "com.example.evil", "2.0", apk.path, "Download", null, null, null, 10, 1)
        // List order sets the row order: the app is row 0 and the file is row 1.
        val results = arrayListOf(AvScanResult(app, AvScanType.TROJAN, "FakeBank", 1), AvScanResult(file, AvScanType.ADWARE, "Popup", 1))
        // The summary is serialized with the same type token used to read it back, and it is
        // stored before the activity exists.
        Analytics.put(Gson().toJson(AvScanService.AvScanSummary(1L, 1, 1, results), AvScanSummaryTypeToken().type), "AntivirusScanSummary", "AntivirusCategory")
        activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        // Tapping the summary panel opens the result fragment; the wait holds until it is added.
        activity.findViewById<View>(R.id.cl_summary).performClick()
        AvTestKit.waitFor { fragment() != null }
    }

    @After
    fun tearDown() = server.stop()

    private fun fragment() = activity.supportFragmentManager.findFragmentByTag(AvScanResultFragment::class.java.name) as AvScanResultFragment?

    private fun tap(row: Int): AlertDialog {
        // Runs 100 ms of posted main-looper work first. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and the !! turns that into a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = fragment()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // This returns the dialog the click just showed; the cast throws if there is none.
        return AppDialogs.currentDialog as AlertDialog
    }

    /**
     * toString drops any spans, so a styled label compares as plain text.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun rowShowsDetailsAndDeleteUninstallsTheApp() {
        val dialog = tap(0)
        // For the app row, the "Other" source is shown as the unknown-source string, and the path
        // is the installed package's publicSourceDir.
        assertEquals(listOf("Fake Bank", "com.example.fakebank", "1.0", app.getString(R.string.antivirus_scan_result_action_info_type_application),
            app.getString(R.string.antivirus_scan_result_action_info_source_unknown), AvTestKit.app.packageManager.getPackageInfo("com.example.fakebank", 0).applicationInfo.publicSourceDir),
            listOf(R.id.tv_title, R.id.tv_package_value, R.id.tv_version_value, R.id.tv_type_value, R.id.tv_source_value, R.id.tv_path_value).map { dialog.text(it) })
        // On an app row, the neutral button starts an ACTION_DELETE intent with a package: URI,
        // which is read as the activity's next started activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.fakebank", uninstall.dataString)
    }

    @Test
    fun deleteRemovesTheDownloadedFile() {
        val dialog = tap(1)
        // The "Download" source is shown as the download string.
        assertEquals(app.getString(R.string.antivirus_scan_result_action_info_source_download), dialog.text(R.id.tv_source_value))
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // On a file row, the neutral button deletes the file itself instead of starting an
        // uninstall.
        assertFalse(apk.exists())
    }

    @Test
    fun reportSendsTheFileAndIsThenDisabled() {
        tap(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The wait lasts until the server has received a report and the fragment's progress bar is
        // hidden again.
        AvTestKit.waitFor { server.reports.isNotEmpty() && fragment()!!.binding!!.progressBar.visibility == View.GONE }
        assertEquals("com.example.fakebank", server.reports[0].get("pkgname").asString)
        val path = app.packageManager.getPackageInfo("com.example.fakebank", 0).applicationInfo.publicSourceDir
        // Reported paths are stored with a trailing ";", for example
        // "<filesDir>/com.example.fakebank.apk;".
        assertEquals("$path;", Analytics.get("", "AntivirusScanReport", "AntivirusCategory"))
        // After the report, row 0's report button is disabled, while row 1, whose path is not in
        // the stored list, keeps its button enabled.
        assertFalse(tap(0).getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled)
        assertTrue(tap(1).getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled)
    }
}
