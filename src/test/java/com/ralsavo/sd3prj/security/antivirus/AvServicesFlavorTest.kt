/*
 * Runs the antivirus services against a local server, with a licence saved in setUp that expires
 * one day later (86,400,000 ms). Tests fire an alarm or send a broadcast, run the service that was
 * started through Robolectric, wait for a notice by id, then check its text, the values stored in
 * Analytics and the verdict that the reloaded database gives. The ids used are 101211 for the
 * update result, 101203 for a scheduled scan, 101208 for a clean install and 101202, 101205 and
 * 101207 as notices that must not appear. A threat notice has a random id, so it is found by its
 * text.
 */
package com.ralsavo.sd3prj.security.antivirus

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import antivirus.database.AvScanEngine
import app.license.License
import app.schedule.Preconditions
import av.scan.AvScanType
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.antivirus.AvTestKit.app
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.server.Signatures
import com.ralsavo.sd3prj.security.service.AvUpdateService
import android.app.DownloadManager
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.security.service.PackageStatusService
import com.ralsavo.sd3prj.security.view.FileDeleteActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.Analytics
import java.io.File
import java.net.ServerSocket

/** Jobs 4-7: the antivirus services, behind the licence of the flavour (the test saves one that allows scans). */
@RunWith(RobolectricTestRunner::class)
class AvServicesFlavorTest {
    private lateinit var server: LocalServer
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        server = LocalServer.start()
        AvTestKit.reset()
        License.save(2, 3, System.currentTimeMillis() + 86_400_000L)
    }

    @After
    fun tearDown() = server.stop()

    private fun text(id: Int) = notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun <T : Service> run(service: Class<T>, intent: Intent) =
        Robolectric.buildService(service, intent).create().startCommand(0, 1).get()

    private fun alarm(id: Int) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == id }

    /** The service the last broadcast started, run once the engine is idle (it drops a scan asked for while it queries). */
    private fun runStarted() {
        AvTestKit.waitFor { shadowOf(app).peekNextStartedService() != null && !AvScanEngine.getInstance(app).isQuerying() }
        val started = shadowOf(app).nextStartedService
        // The class is loaded from the intent's component, so whichever service the broadcast or
        // alarm chose is the one run.
        run(Class.forName(started.component!!.className) as Class<Service>, started)
    }

    /** The service the alarm [id] starts, run. */
    private fun fireAlarm(id: Int) {
        alarm(id).operation!!.send()
        runStarted()
    }

    /** Where the threat notice (random id) leads, once it is posted. */
    private fun threat(): Intent {
        val malware = app.getString(R.string.antivirus_scan_result_single_malware)
        // Any notice whose text ends with the single-malware string counts, and single below
        // requires exactly one.
        val found = { notifications.allNotifications.filter { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".endsWith(malware) } }
        AvTestKit.waitFor { found().isNotEmpty() }
        // The saved intent of the notice's PendingIntent is what a tap would start.
        return shadowOf(found().single().contentIntent).savedIntent
    }

    /** The verdict the engine's database gives [pkg]. */
    private fun localVerdict(pkg: String): AvScanType {
        val engine = AvScanEngine.getInstance(app)
        var verdict: AvScanType? = null
        // Verdicts come back on the main thread: wait, don't block
        CoroutineScope(Dispatchers.IO).launch {
            engine.loadDB()
            // parse builds the scan file from the installed package; the verdict is the first
            // result's type, written by the callback.
            engine.runScanFile(false, engine.engine.parse(app, app.packageManager.getPackageInfo(pkg, 0))!!) { verdict = it[0].avScanType }
        }
        AvTestKit.waitFor { verdict != null }
        return verdict!!
    }

    @Test
    fun updateFromItsAlarmReplacesTheDatabase() {
        AvTestKit.install("com.example.fakebank")
        Analytics.put(true, "AntivirusScanUpdate", "AntivirusCategory")
        Preconditions.scheduleUpdate(app)
        // Alarm 11 exists only because the update option was switched on before scheduleUpdate.
        fireAlarm(11)
        AvTestKit.waitFor { text(101211) != null }
        assertEquals(app.getString(R.string.antivirus_scan_update_result_finish), text(101211))
        // The stored version must equal the version of the server's data folder, and the
        // last-check value must no longer be empty.
        assertEquals(Signatures(File("stubs/server/data")).version(), Analytics.get("", "AntivirusScanSigPreVersion", "AntivirusCategory"))
        assertNotEquals("", Analytics.get("", "AntivirusScanUpdateLastCheck", "AntivirusCategory"))
        // After the update, the reloaded database must flag the fake bank app.
        assertEquals(AvScanType.TROJAN, localVerdict("com.example.fakebank"))
    }

    @Test
    fun sameVersionNeedsNoUpdate() {
        run(AvUpdateService::class.java, Intent(app, AvUpdateService::class.java))
        AvTestKit.waitFor { text(101211) != null }
        // Clearing the notices makes the next wait see the second run's notice, not the first
        // run's.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        run(AvUpdateService::class.java, Intent(app, AvUpdateService::class.java))
        AvTestKit.waitFor { text(101211) != null }
        // The second run finds the same version already in place.
        assertEquals(app.getString(R.string.antivirus_scan_update_result_no_need), text(101211))
    }

    @Test
    fun failedDownloadLeavesTheOldDatabase() {
        AvTestKit.install("com.example.fakebank")
        AvTestKit.loadServerSignatures()
        // The port is closed once `use` returns, so the download is refused.
        System.setProperty(Cloud.PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        run(AvUpdateService::class.java, Intent(app, AvUpdateService::class.java))
        AvTestKit.waitFor { text(101211) != null }
        assertEquals(app.getString(R.string.antivirus_scan_update_result_fail), text(101211))
        // The set loaded before the failed download still gives the verdict.
        assertEquals(AvScanType.TROJAN, localVerdict("com.example.fakebank"))
    }

    @Test
    fun updateWithoutATicketFailsBehindAnImmutableIntent() {
        System.setProperty(Cloud.PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        run(AvUpdateService::class.java, Intent(app, AvUpdateService::class.java))
        AvTestKit.waitFor { text(101211) != null }
        assertEquals(app.getString(R.string.antivirus_scan_update_result_fail), text(101211))
        // No app can fill in the empty intent of the notice
        assertTrue(shadowOf(notifications.getNotification(101211).contentIntent).isImmutable)
    }

    @Test
    fun installScanGivesTheThreatAndCleanNotices() {
        AvTestKit.loadServerSignatures()
        // The service is created before any broadcast is sent; the install broadcasts below rely
        // on it existing.
        Robolectric.buildService(PackageStatusService::class.java).create()
        fun added(pkg: String) {
            AvTestKit.install(pkg)
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
            runStarted()
        }
        added("com.example.fakebank")
        val uninstall = threat()
        // The threat notice leads to uninstalling the package.
        assertEquals(listOf(Intent.ACTION_DELETE, "package:com.example.fakebank"), listOf(uninstall.action, uninstall.dataString))
        added("com.example.clean")
        AvTestKit.waitFor { text(101208) != null }
        // The clean notice names the package, and notice 101207 is never posted.
        assertEquals("com.example.clean " + app.getString(R.string.antivirus_scan_result_single_clean), text(101208))
        assertNull(notifications.getNotification(101207))
    }

    @Test
    fun downloadedThreatLeadsToTheDeletePrompt() {
        AvTestKit.loadServerSignatures()
        val apk = AvTestKit.apk("com.example.fakebank", dir = app.getExternalFilesDir(null)!!)
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, AvTestKit.info("com.example.fakebank", apk))
        val downloads = app.getSystemService(DownloadManager::class.java)
        val id = downloads.enqueue(DownloadManager.Request(Uri.parse("http://example.test/a.apk")).setDestinationUri(Uri.fromFile(apk)))
        // The request is marked as finished so that the completion broadcast refers to a
        // successful download.
        shadowOf(shadowOf(downloads).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        runStarted()
        val prompt = threat()
        assertEquals(FileDeleteActivity::class.java.name, prompt.component!!.className)
        assertNull(notifications.getNotification(101205))
        // The negative button comes first: the file must still exist afterwards, and only the
        // positive button deletes it.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            assertTrue(apk.exists())
            Robolectric.buildActivity(FileDeleteActivity::class.java, prompt).setup()
            (AppDialogs.currentDialog as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(apk.exists())
        assertEquals(app.getString(R.string.antivirus_scan_result_delete_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scheduledScanNotifiesSavesAndSetsTheNextAlarm() {
        AvTestKit.loadServerSignatures()
        listOf("com.example.fakebank", "com.example.tracker").forEach { AvTestKit.install(it) }
        Analytics.put(true, "AntivirusScanScheduleOnTime", "AntivirusCategory")
        // Every day is ticked and the time is 03:30, in the plan format of seven day flags, then
        // hour, then minute.
        Analytics.put("1,1,1,1,1,1,1,3,30", "AntivirusScanScheduleTime", "AntivirusCategory")
        Preconditions.scheduleScan(app)
        fireAlarm(10)
        AvTestKit.waitFor { text(101203) != null }
        // Two threatening apps give the plural string for quantity 2.
        val count = app.resources.getQuantityString(R.plurals.antivirus_scan_result_multiple_malware, 2, 2)
        assertEquals(app.getString(R.string.antivirus_scan_settings_category_scheduled_scan) + ": " + count, text(101203))
        assertNull(notifications.getNotification(101202))
        val summary = Analytics.get("", "AntivirusScanSummary", "AntivirusCategory") as String
        assertTrue(summary.contains("com.example.tracker") && summary.contains("com.example.fakebank"))
        // Apps unticked: the next scan leaves them out
        Analytics.put(false, "AntivirusScanSystem", "AntivirusCategory")
        // The data option is on but the downloads hold no threats, so the second scan reports
        // clean.
        Analytics.put(true, "AntivirusScanData", "AntivirusCategory")
        // Clearing the notices makes the wait below see the second scan's notice.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        fireAlarm(10)
        AvTestKit.waitFor { text(101203) != null }
        assertEquals(app.getString(R.string.antivirus_scan_settings_category_scheduled_scan) + ": " + app.getString(R.string.antivirus_scan_result_multiple_clean), text(101203))
    }
}
