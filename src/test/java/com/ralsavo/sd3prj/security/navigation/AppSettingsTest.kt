package com.ralsavo.sd3prj.security.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.preference.Preference
import app.license.License
import app.ui.SettingsFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.LionicPreference
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.ralsavo.sd3prj.security.view.WebViewActivity
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings of the premium menu: account, terms and privacy, the log export, the version. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private lateinit var server: LocalServer
    private lateinit var activity: MainPremiumActivity
    private lateinit var settings: SettingsFragment

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.clear()
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        License.save(3, 2, Long.MAX_VALUE)
        activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        settle(activity)
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        settle(activity, 10)
        settings = activity.supportFragmentManager.findFragmentById(R.id.fl_content) as SettingsFragment
    }

    @After
    fun stop() {
        server.stop()
        License.clear()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private fun click(key: String) {
        settings.findPreference<Preference>(key)!!.performClick()
        settle(activity, 2)
    }

    @Test
    fun accountRowSignsOutThenOpensSignIn() {
        val account = settings.findPreference<LionicPreference>("p_account")!!
        assertEquals(listOf("uid-1", activity.getString(R.string.app_account_logout)), listOf(account.summaryText, account.buttonText))
        settings.requireView().findViewById<Button>(R.id.b_action).performClick()
        assertNull(CredentialLionic.getInstance())
        assertNull(License.load())
        assertEquals(listOf(activity.getString(R.string.app_function_status_not_logged_in), activity.getString(R.string.app_account_login)),
            listOf(account.summaryText, account.buttonText))

        settle(activity, 2)
        settings.requireView().findViewById<Button>(R.id.b_action).performClick()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, signIn.intent.component!!.className)
        assertEquals(WebViewActivity.loginUrl, signIn.intent.getStringExtra("url"))
        // the sign-in page answers, and the row shows the new account
        CredentialLionic.setInstance("id-token-2", "uid-2", 3600)
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null)
        settle(activity, 2)
        assertEquals("uid-2", account.summaryText)
    }

    @Test
    fun termsPrivacyAndVersion() {
        click("p_terms_of_use")
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(server.url + "/terms-of-use/", terms.dataString)
        click("p_privacy_policy")
        assertEquals(server.url + "/privacy-policy/", shadowOf(activity).nextStartedActivity.dataString)
        val version = settings.findPreference<Preference>("p_version")!!.summary.toString()
        assertTrue(version, version.startsWith("v5.1.0-1021 (" + activity.getString(R.string.app_brand)))
    }

    @Test
    fun sixQuickTapsOnContactUsExportTheLog() {
        logger.Logger.info("settings export marker")
        val log = File(activity.filesDir, "log/lionic-security.txt").readText()
        assertTrue(log.contains("settings export marker"))
        repeat(5) { click("p_contact_us") }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        click("p_contact_us")
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        assertEquals("text/plain", pick.type)
        val document = Uri.parse("content://documents/picked.txt")
        val out = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, out)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(document))
        settle(activity, 2)
        assertTrue(out.toString("UTF-8").startsWith(log))
        assertEquals("The log is exported.", ShadowToast.getTextOfLatestToast())
        // the count starts again; a cancelled picker writes nothing
        repeat(5) { click("p_contact_us") }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        click("p_contact_us")
        val toasts = ShadowToast.shownToastCount()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle(activity, 2)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
