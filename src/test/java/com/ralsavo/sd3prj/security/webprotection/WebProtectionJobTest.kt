/*
 * Robolectric tests of web protection through MainPremiumActivity. Each test starts with a
 * LocalServer, a saved license and a credential, and ShadowVpnService is reset on teardown.
 * openSettings() reaches the settings through the home's button and a new password. From there the
 * tests turn the VPN on after consent and check that a DNS query is blocked only for an enabled
 * category, with the block recorded and counted on the home. They also cover records by day with
 * "block" adding to the whitelist, deleting from the whitelist, refusing consent, another app's
 * always-on VPN, the Malicious category's need for the accessibility service, and leaving screens
 * mid-load.
 */
package com.ralsavo.sd3prj.security.webprotection

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import app.ui.WebProtectionFragment
import app.ui.WebProtectionMainFragment
import app.ui.WebProtectionRecordFragment
import app.ui.WebProtectionWhiteListFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.database.WebProtectionDao.WebProtectionRecord
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.LCVpnService
import com.ralsavo.sd3prj.security.service.LCVpnServiceTest
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.leaveWhileLoading
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest.Companion.day
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest.Companion.drawer
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest.Companion.password
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest.Companion.tags
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.shrikanthravi.collapsiblecalendarview.widget.CollapsibleCalendar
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import util.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

// Web protection from the premium drawer: settings behind the password, the VPN switch, categories, records, whitelist
@RunWith(RobolectricTestRunner::class)
class WebProtectionJobTest {
    private lateinit var server: LocalServer
    private lateinit var controller: ActivityController<MainPremiumActivity>
    private val activity get() = controller.get()
    private val app get() = LCApplication.getInstance()
    /**
     * Read through the application on each use, since stop() closes and clears the shared
     * database.
     */
    private val db get() = app.database

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.save(3, 2, Long.MAX_VALUE)
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        controller = Robolectric.buildActivity(MainPremiumActivity::class.java).setup()
        settle(activity)
    }

    @After
    fun stop() {
        // Clears the prepare result set by a test, so the next test starts without a pending VPN
        // consent.
        ShadowVpnService.reset()
        activity.finish()
        controller.pause().stop().destroy()
        server.stop()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fl_content)

    /**
     * The cast throws ClassCastException when no AlertDialog is current.
     */
    private fun button(which: Int) = (AppDialogs.currentDialog as AlertDialog).getButton(which)

    // The settings screen, through the home's settings button and a new password
    private fun openSettings(main: WebProtectionMainFragment = WebProtectionMainFragment()): WebProtectionFragment {
        // Identity check: a home that is already shown is kept, not replaced, so callers may pass
        // the one they navigated to.
        if (shown() !== main) activity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, main).commitNow()
        settle(activity, 10)
        activity.findViewById<View>(R.id.b_settings).performClick()
        settle(activity, 5)
        // The settings ask for a password first; password() sets a new one and confirms.
        password()
        waitFor(activity) { shown() is WebProtectionFragment }
        settle(activity, 10)
        return shown() as WebProtectionFragment
    }

    private fun pref(fragment: WebProtectionFragment, key: String) = fragment.findPreference<TwoStatePreference>(key)!!

    /**
     * A missing key reads as false.
     */
    private fun stored(key: String) = Analytics.get(false, key, "SafeBrowsingCategory") as Boolean

    private fun records() = runBlocking(Dispatchers.IO) { db.webProtectionDao().getByTimeRange(0, Long.MAX_VALUE) }

    @Test
    fun vpnOnAfterConsentBlocksAnEnabledCategoryAndTheHomeCounts() {
        // Drawer row 4 opens the web protection home.
        drawer(activity, 4)
        val settings = openSettings(shown() as WebProtectionMainFragment)
        // A non-null prepare result means consent is needed, so the switch starts the consent
        // activity for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        pref(settings, "SafeBrowsingWebProtectionEnable").performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        // Consent granted: the fragment starts LCVpnService with the START command and keeps the
        // switch on.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        settle(activity, 5)
        val started = shadowOf(app).nextStartedService
        assertEquals(LCVpnService::class.java.name, started.component!!.className)
        assertEquals(LCVpnService.VpnCommand.START, started.getSerializableExtra("Command"))
        assertTrue(stored("SafeBrowsingWebProtectionEnable") && pref(settings, "SafeBrowsingWebProtectionEnable").isChecked)
        pref(settings, "SafeBrowsingWebProtectionCategoryVideo").performClick()
        assertTrue(stored("SafeBrowsingWebProtectionCategoryVideo"))

        // The VPN's DNS: malware.example.test is in 26000 (video streaming), news.example.test (social) is not enabled
        val forwarded = ArrayList<ByteArray>()
        // The filter's forwarder records each packet and returns it unchanged, so forwarded counts
        // queries that were let through.
        val filter = LCVpnService.DnsFilter { forwarded.add(it); it }
        // handle returns the reply packet; offset 28 skips a 20-byte IPv4 header and an 8-byte UDP
        // header, and byte 3 of the DNS header holds the response code in its low four bits.
        val blocked = runBlocking(Dispatchers.IO) { LCVpnServiceTest().packet("malware.example.test").let { filter.handle(it, it.size)!! } }
        assertEquals(3, blocked[28 + 3].toInt() and 0x0f) // NXDOMAIN
        runBlocking(Dispatchers.IO) { LCVpnServiceTest().packet("news.example.test").let { filter.handle(it, it.size)!! } }
        // Only the query for news.example.test was forwarded.
        assertEquals(1, forwarded.size)
        // Only the blocked query was recorded, with its category.
        assertEquals(listOf("malware.example.test" to 26000), records().map { it.url to it.category })

        // Popping back to the home reloads its blocked count.
        activity.supportFragmentManager.popBackStack()
        settle(activity, 20)
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_blocked_value).text.toString())
    }

    @Test
    fun recordsByDayBlockToWhitelistAndWhitelistDelete() {
        val now = System.currentTimeMillis()
        val older = now - 2 * 86400000L
        runBlocking(Dispatchers.IO) {
            // Today's two records are 1 s and 2 s old; the third is two days back for the
            // calendar.
            db.webProtectionDao().insert(WebProtectionRecord(21000, now - 1000, "news.example.test"))
            db.webProtectionDao().insert(WebProtectionRecord(10, now - 2000, "phishing.example.test"))
            db.webProtectionDao().insert(WebProtectionRecord(10000, older, "adult.example.test"))
        }
        val main = WebProtectionMainFragment()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, main).commitNow()
        settle(activity, 10)
        activity.findViewById<View>(R.id.cl_summary).performClick()
        settle(activity, 5)
        // The records screen also asks for a password.
        password()
        waitFor(activity) { shown() is WebProtectionRecordFragment }
        settle(activity, 20)
        val list = shown()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun urls() = (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.url_text).text.toString() }
        assertEquals(listOf("news.example.test", "phishing.example.test"), urls())
        // A record with category 10 shows the malicious category label.
        assertEquals(activity.getString(R.string.safebrowsing_webprotection_record_category,
            activity.getString(R.string.safebrowsing_webprotection_settings_category_malicious)),
            row(1).findViewById<TextView>(R.id.category_text).text.toString())
        // Row 1's remove button is hidden.
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.remove_button).visibility)
        // "block" puts the URL on the whitelist and greys the button
        row(0).findViewById<View>(R.id.block_button).performClick()
        // The whitelist insert is asynchronous; polling waits until the button is disabled.
        waitFor(activity) { !row(0).findViewById<View>(R.id.block_button).isEnabled }
        assertEquals(0.5f, row(0).findViewById<View>(R.id.block_button).alpha)
        assertEquals(listOf("news.example.test"), runBlocking(Dispatchers.IO) { db.webProtectionWhitelistDao().getAll().map { it.url } })
        // both days are marked; picking the older one lists its record alone
        val calendar = activity.findViewById<CollapsibleCalendar>(R.id.calendar_view)
        assertEquals(setOf(day(now), day(older)), tags(calendar))
        calendar.select(day(older))
        settle(activity, 10)
        assertEquals(listOf("adult.example.test"), urls())
        // Back to the home, which is still main, so openSettings keeps it.
        activity.supportFragmentManager.popBackStack()
        settle(activity, 10)

        // the whitelist screen deletes entries
        val settings = openSettings(main)
        settings.findPreference<Preference>("SafeBrowsingWebProtectionWhitelist")!!.performClick()
        waitFor(activity) { shown() is WebProtectionWhiteListFragment }
        settle(activity, 20)
        val whitelist = shown()!!.requireView()
        val entries = whitelist.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals("news.example.test", entries.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_url).text.toString())
        // Delete mode, then a tap on the row to select it, then OK; unlike the SMS records, no
        // confirm dialog follows.
        whitelist.findViewById<View>(R.id.b_delete).performClick()
        entries.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        whitelist.findViewById<View>(R.id.b_ok).performClick()
        // The empty view shows once the list has no entries left.
        waitFor(activity) { whitelist.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertTrue(runBlocking(Dispatchers.IO) { db.webProtectionWhitelistDao().getAll() }.isEmpty())
    }

    @Test
    fun vpnRefusalAlwaysOnVpnAndMaliciousNeedsAccessibility() {
        val settings = openSettings()
        val vpn = pref(settings, "SafeBrowsingWebProtectionEnable")
        // refusing the consent turns the switch back off and stores it
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        vpn.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Drains the same launch from the plain started-activity queue, so the later VPN-settings
        // check reads the next launch.
        shadowOf(activity).nextStartedActivity
        // Refusal unchecks the switch, stores false and starts no service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertFalse(vpn.isChecked || stored("SafeBrowsingWebProtectionEnable"))
        assertEquals(null, shadowOf(app).nextStartedService)
        // another app's always-on VPN: the switch stays off and the dialog leads to the VPN settings
        Settings.Secure.putString(app.contentResolver, "always_on_vpn_app", "com.example.othervpn")
        vpn.performClick()
        assertFalse(vpn.isChecked || stored("SafeBrowsingWebProtectionEnable"))
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Malicious asks for the accessibility service, and is kept once it is on
        val malicious = pref(settings, "SafeBrowsingWebProtectionCategoryMalicious")
        // With accessibility off, checking Malicious shows a dialog whose positive button opens
        // the accessibility settings.
        malicious.performClick()
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        val accessibility = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.action)
        SmsGuardJobTest.accessibility(app)
        shadowOf(activity).receiveResult(accessibility.intent, Activity.RESULT_OK, null)
        // Pause and resume make the fragment check the service again after the settings return.
        controller.pause().resume()
        settle(activity, 5)
        assertTrue(malicious.isChecked && stored("SafeBrowsingWebProtectionCategoryMalicious"))
        // without the service the next visit unchecks it
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        // The check on resume finds the service off and unchecks and clears Malicious.
        controller.pause().resume()
        settle(activity, 5)
        assertFalse(malicious.isChecked || stored("SafeBrowsingWebProtectionCategoryMalicious"))
    }

    @Test
    fun leavingTheHomeBeforeItsCountLoads() = assertEquals(listOf<Throwable>(), leaveWhileLoading(activity, WebProtectionMainFragment()))

    @Test
    fun leavingTheRecordsBeforeTheyLoad() {
        // A stored record gives the records screen something to load when it is left.
        runBlocking(Dispatchers.IO) { db.webProtectionDao().insert(WebProtectionRecord(21000, System.currentTimeMillis() - 1000, "news.example.test")) }
        assertEquals(listOf<Throwable>(), leaveWhileLoading(activity, WebProtectionRecordFragment()))
    }

    @Test
    fun leavingTheWhitelistBeforeItLoads() = assertEquals(listOf<Throwable>(), leaveWhileLoading(activity, WebProtectionWhiteListFragment()))
}
