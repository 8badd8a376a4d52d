/*
 * Drives FirstActivity under Robolectric against a LocalServer started before each test. Tests
 * preset the privacy-policy agreement and the last-run version in Analytics and then launch.
 * waitLong steps the main looper until a dialog from AppDialogs shows or another activity starts,
 * and dialogs are answered by clicking their buttons. Pointing Cloud.PROPERTY at the server's
 * /broken path forces the server issue, and the connectivity shadow takes the network away. After
 * each test the notification-listener setting, credentials, licence, server and database singleton
 * are reset, so nothing carries into the next; waitLong is shared with the other launcher tests.
 */
package com.ralsavo.sd3prj.security.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License
import app.ui.MainFetActivity
import app.ui.MainFreeActivity
import app.ui.ScsTokenChecker
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.LCNotificationListenerService
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.ralsavo.sd3prj.security.view.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import util.Analytics

/** The launcher on an agreed start: ticket, signatures, notification access, then the flavour's next screen. */
@RunWith(RobolectricTestRunner::class)
class LauncherFlavorTest {
    private lateinit var server: LocalServer
    private val app get() = LCApplication.instance

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
    }

    @After
    fun stop() {
        // NotificationManagerCompat keeps the listeners it last read for the next test: none
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        // Reading the listeners again after emptying the setting leaves NotificationManagerCompat
        // holding the empty list.
        NotificationManagerCompat.getEnabledListenerPackages(app)
        // nor do the credentials and the licence outlive it
        freshStart()
        License.clear()
        server.stop()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the launcher's
     * start runs at once.
     */
    private fun launch() = Robolectric.buildActivity(FirstActivity::class.java).setup().get()

    /**
     * nextStartedActivity removes what it returns, so each call yields the next start, and the
     * wait ends at the first one.
     */
    private fun next(activity: FirstActivity): Intent {
        var started: Intent? = null
        waitLong(activity) { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!
    }

    /**
     * Null when no dialog is current or the current one is hidden; the cast assumes an
     * AlertDialog.
     */
    private val dialog get() = AppDialogs.currentDialog?.takeIf { it.isShowing } as AlertDialog?

    @Test
    fun agreedStartGoesToTheFlavoursScreen() {
        Analytics.put(true, "SpfsPrivacyPolicy", "SpfsCategory")
        // With the last run at v5.1.0 no release note is newer, as ReleaseNotesTest shows, so no
        // notes dialog comes in between.
        Analytics.put("v5.1.0", "SpfsPreVersion", "SpfsCategory")
        val listener = ComponentName(app, LCNotificationListenerService::class.java)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())

        val first = launch()
        assertEquals("v${BuildConfig.VERSION_NAME}", first.binding!!.tvVersion.text.toString())
        var next = next(first)
        assertNotNull(CredentialSCS.getInstance())
        // the signatures came from the server, the bar full, their version kept
        assertEquals(100, first.binding!!.pbUpdate.progress)
        // 0000000000 is only the default for a missing value. The kept previous version must exist
        // and must equal the new one.
        val version = Analytics.get("0000000000", "AntivirusScanSigPreVersion", "AntivirusCategory")
        assertTrue(version != "0000000000" && version == Analytics.get(null, "AntivirusScanSigNewVersion", "AntivirusCategory"))
        // with notification access the listener is bound anew
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(listener))

        // Only the free flavour goes straight to its main screen; the other flavours first open
        // WebViewActivity.
        if (BuildConfig.FLAVOR != "free") {
            // not signed in yet: the flavour's sign-in page; signed in, the launcher goes on
            assertEquals(WebViewActivity::class.java.name, next.component!!.className)
            val url = next.getStringExtra("url")!!
            if (BuildConfig.FLAVOR == "premium") {
                assertEquals(WebViewActivity.loginUrl, url)
                assertEquals(FirstActivity::class.java.name, next.getStringExtra("from"))
                // The token has three dot-separated parts, so the second launch finds someone
                // signed in.
                CredentialLionic.setInstance("header.payload.sign", "u1", 3600)
            } else {
                assertTrue(url, url.startsWith(server.url + "/mga/sps/oauth/oauth20/authorize?"))
                CredentialFET.setInstance("header.payload.sign", "u1", 0, 0)
            }
            next = next(launch())
        }
        // The !! fails for any flavour missing from this map.
        val main = mapOf("free" to MainFreeActivity::class.java, "premium" to MainPremiumActivity::class.java,
            "fet" to MainFetActivity::class.java)[BuildConfig.FLAVOR]!!
        assertEquals(main.name, next.component!!.className)
    }

    @Test
    fun offlineTheDialogRetriesOrCloses() {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Both the active network and the network list are emptied, so the launcher finds no
        // connection.
        network.setActiveNetworkInfo(null)
        network.clearAllNetworks()
        val first = launch()
        waitLong(first) { dialog != null }
        val offline = dialog!!
        assertEquals(app.getString(R.string.app_issue_network), offline.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // retry while still offline: asked again
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The identity check tells a new dialog apart from the one just clicked.
        waitLong(first) { dialog != null && dialog !== offline }
        // retry once online: the start goes on to the privacy policy
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The agreement view now shows: this test stored no agreement, so the start stops at the
        // privacy policy.
        waitLong(first) { first.binding!!.tvAgree.isShown }

        network.setActiveNetworkInfo(null)
        // A second launch, offline again; its negative button ends the activity.
        val second = launch()
        waitLong(second) { dialog != null }
        dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitLong(second) { second.isFinishing }
    }

    @Test
    fun serverIssueRetriesOrCloses() {
        Analytics.put(true, "SpfsPrivacyPolicy", "SpfsCategory")
        Analytics.put("v5.1.0", "SpfsPreVersion", "SpfsCategory")
        // the cloud answers with a page that is no ticket
        System.setProperty(Cloud.PROPERTY, server.url + "/broken")
        val first = launch()
        waitLong(first) { dialog != null }
        val issue = dialog!!
        assertEquals(app.getString(R.string.app_issue_server), issue.findViewById<TextView>(android.R.id.message)!!.text.toString())
        issue.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The cloud still points at /broken, so the retry brings a new issue dialog and still no
        // SCS credential.
        waitLong(first) { dialog != null && dialog !== issue }
        assertEquals(null, CredentialSCS.getInstance())
        // once the server answers, a retry runs the start to its end
        System.setProperty(Cloud.PROPERTY, server.url)
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitLong(first) { dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(R.string.app_issue_permission) }
        assertNotNull(CredentialSCS.getInstance())

        // The cloud is broken again and the credential is gone, so a new launch meets the server
        // issue, and its negative button closes the activity.
        System.setProperty(Cloud.PROPERTY, server.url + "/broken")
        CredentialSCS.delInstance()
        dialog!!.dismiss()
        val second = launch()
        waitLong(second) { dialog != null }
        dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitLong(second) { second.isFinishing }
    }

    @Test
    fun anExpiredTicketThatCannotBeRenewedIsNone() {
        // A stored SCS credential whose expireTime of 1 makes it expired, with a cloud that cannot
        // renew it, so check() returns false.
        DeviceUtils.writeEncryptedString("Cred_SCS", """{"ticket":"t","dsList":[],"expireTime":1}""")
        System.setProperty(Cloud.PROPERTY, server.url + "/broken")
        assertFalse(runBlocking { ScsTokenChecker().check() })
    }

    @Test
    fun withoutNotificationAccessItsSettingsOpenUntilGiven() {
        Analytics.put(true, "SpfsPrivacyPolicy", "SpfsCategory")
        Analytics.put("v5.1.0", "SpfsPreVersion", "SpfsCategory")
        val first = launch()
        var ask: AlertDialog? = null
        // In the first round access stays off and the dialog comes back. In the second, access is
        // granted before coming back from the settings.
        for (given in listOf(false, true)) {
            // Waits for a dialog other than the one answered in the last round.
            waitLong(first) { dialog != null && dialog !== ask }
            ask = dialog!!
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle(first, 5)
            val settings = shadowOf(first).nextStartedActivityForResult
            // The settings intent is also queued as a plain start. Taking it off keeps next() at
            // the end from returning it.
            shadowOf(first).nextStartedActivity
            assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.action)
            if (given) Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, LCNotificationListenerService::class.java).flattenToString())
            // back from the settings the check repeats: asked again, or on to the flavour's next screen
            shadowOf(first).receiveResult(settings.intent, Activity.RESULT_OK, null)
        }
        // With access given, the launcher moves on and starts the flavour's next screen.
        assertNotNull(next(first).component)
    }
}

// The start fetches and loads the signatures: allow it longer than the smoke tests' waitFor
internal fun waitLong(activity: Activity, condition: () -> Boolean) {
    // The condition is checked before each settle, so one that is already true returns at once.
    // After 60 seconds of wall time the AssertionError names the activity.
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("waited in vain on ${activity.javaClass.simpleName}")
        settle(activity, 1)
    }
}
