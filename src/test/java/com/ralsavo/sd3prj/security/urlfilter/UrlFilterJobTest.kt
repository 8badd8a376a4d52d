/*
 * Robolectric tests of the URL filter, built on MainFetActivity with a LocalServer and the
 * accessibility service switched on. UrlFilterAccessibilityService is set up directly and fed
 * synthetic events that look like a browser's address field. browse() then polls for the block
 * page the service starts. One test goes from the drawer through the password to the settings and
 * checks the block page's query. The others cover which category groups block, reuse of a URL's
 * earlier categories when the cloud is unreachable, and the email dialog.
 */
package com.ralsavo.sd3prj.security.urlfilter

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import app.dialog.AppDialogs
import app.license.License
import app.ui.MainFetActivity
import app.ui.UrlFilterSettingsFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.UrlFilterAccessibilityService
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest.Companion.drawer
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest.Companion.password
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import util.Analytics

// The URL filter: its settings from the FET drawer, and the accessibility service on a browser's URL
@RunWith(RobolectricTestRunner::class)
class UrlFilterJobTest {
    private lateinit var server: LocalServer
    private lateinit var controller: ActivityController<MainFetActivity>
    private val activity get() = controller.get()
    /**
     * Set up once per test in start(); browse() sends its events straight to this instance.
     */
    private lateinit var service: UrlFilterAccessibilityService

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.save(4, 2, Long.MAX_VALUE)
        controller = Robolectric.buildActivity(MainFetActivity::class.java).setup()
        settle(activity)
        // Accessibility must be on before the service is set up.
        SmsGuardJobTest.accessibility(activity)
        // setupService creates the service, so it is ready to receive events.
        service = Robolectric.setupService(UrlFilterAccessibilityService::class.java)
    }

    @After
    fun stop() {
        activity.finish()
        controller.pause().stop().destroy()
        server.stop()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    /**
     * The cast throws ClassCastException when no AlertDialog is current.
     */
    private fun button(which: Int) = (AppDialogs.currentDialog as AlertDialog).getButton(which)

    // A browser's address field showing [url] changes; the block page it opens, if any
    private fun browse(url: String): Intent? {
        // The node looks like an EditText in a browser's package, holding the URL as its text.
        val node = AccessibilityNodeInfo.obtain().apply {
            packageName = "com.example.browser"
            className = EditText::class.java.name
            text = url
        }
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        // Robolectric events carry no source by default; the shadow attaches the node the service
        // reads.
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(node)
        service.onAccessibilityEvent(event)
        // Polls up to 100 settle steps for an activity started by the service; the first one found
        // is returned, and null after all 100 means nothing was blocked.
        for (i in 0 until 100) {
            shadowOf(service).nextStartedActivity?.let { return it }
            settle(activity, 1)
        }
        return null
    }

    private fun email(address: String) {
        AppDialogs.currentDialog!!.findViewById<EditText>(R.id.et_email).setText(address)
        button(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun settingsThenAListedUrlOpensTheBlockPageWithTheReportAddress() {
        // Drawer row 7 opens the URL filter entry; its button asks for a new password.
        drawer(activity, 7)
        activity.findViewById<View>(R.id.button).performClick()
        settle(activity, 5)
        password()
        waitFor(activity) { activity.supportFragmentManager.findFragmentById(R.id.fl_content) is UrlFilterSettingsFragment }
        settle(activity, 10)
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fl_content) as UrlFilterSettingsFragment
        // Clicking toggles the gambling category; the block flags are stored as nine
        // comma-separated digits.
        settings.findPreference<Preference>("SafeBrowsingUrlFilterCategoryGambling")!!.performClick()
        assertEquals("0,0,1,0,0,1,0,0,0", Analytics.get("", "SafeBrowsingUrlFilterBlock", "SafeBrowsingCategory"))
        settings.findPreference<Preference>("SafeBrowsingUrlFilterReport")!!.performClick()
        val address = settings.findPreference<Preference>("SafeBrowsingUrlFilterEmail")!!
        address.performClick()
        // Saving a valid address turns the summary to "set".
        email("me@example.test")
        assertEquals(activity.getString(R.string.general_set), address.summary)

        // A bare host and path with no scheme, as an address field may show it.
        val page = browse("malware.example.test/win")!!
        assertEquals("com.example.browser", page.`package`)
        // The block page is opened in the browser's own package and points at the local server's
        // badlink.php.
        assertTrue(page.dataString, page.dataString!!.startsWith(server.url + "/ufs/badlink.php?"))
        assertTrue(page.dataString, page.dataString!!.contains("&category=5&"))
        // The address is percent-encoded in the query, so "@" becomes "%40".
        assertTrue(page.dataString, page.dataString!!.endsWith("&email=me%40example.test"))
    }

    @Test
    fun onlyEnabledGroupsBlockAndASeenUrlIsNotAskedAgain() {
        // unlisted; casino.example.test is in 13000, group 1, off
        assertNull(browse("example.org"))
        assertNull(browse("casino.example.test"))
        // Writes the block flags directly, switching on the group that casino.example.test falls
        // in.
        Analytics.put("0,1,0,0,0,1,0,0,0", "SafeBrowsingUrlFilterBlock", "SafeBrowsingCategory")
        // with the cloud out of reach, the categories of the first visit still decide
        System.setProperty(Cloud.PROPERTY, "http://127.0.0.1:9")
        // phishing.example.test had no earlier visit, so with the cloud unreachable it opens no
        // block page.
        assertNull(browse("phishing.example.test"))
        // casino.example.test's categories from its first visit are reused, and with its group now
        // on it is blocked with category=1.
        assertTrue(browse("casino.example.test")!!.dataString!!.contains("&category=1&"))
    }

    @Test
    fun emailDialogValidatesSavesAndRemoves() {
        // The fragment is committed directly, so no password is asked.
        val settings = UrlFilterSettingsFragment()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, settings).commitNow()
        val address = settings.findPreference<Preference>("SafeBrowsingUrlFilterEmail")!!
        assertEquals(activity.getString(R.string.general_not_set), address.summary)
        address.performClick()
        // An invalid address sets an error on the field and leaves the dialog open.
        email("not an address")
        assertEquals(activity.getString(R.string.general_invalid_input),
            AppDialogs.currentDialog!!.findViewById<EditText>(R.id.et_email).error.toString())
        email("me@example.test")
        // The saved address is stored under SafeBrowsingUrlFilterEmail.
        assertEquals("me@example.test", Analytics.get("", "SafeBrowsingUrlFilterEmail", "SafeBrowsingCategory"))
        address.performClick()
        // Reopening the dialog shows the stored address.
        assertEquals("me@example.test", AppDialogs.currentDialog!!.findViewById<EditText>(R.id.et_email).text.toString())
        // The neutral button removes the address.
        button(DialogInterface.BUTTON_NEUTRAL).performClick()
        settle(activity, 2)
        // The default is null, so null here means the key was removed rather than set to an empty
        // string.
        assertEquals(null, Analytics.get(null, "SafeBrowsingUrlFilterEmail", "SafeBrowsingCategory"))
        assertEquals(activity.getString(R.string.general_not_set), address.summary)
    }
}
