/*
 * Drives the premium Settings screen against a local server: the account row's sign-out and
 * sign-in, the terms and privacy links, the version summary and the hidden log export. Each test
 * instance first starts the server, then the main activity with a credential and a licence, then
 * opens Settings from the menu and keeps the fragment. The fields run in that order, because each
 * step needs the one before it. end hands the server to stop.
 */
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
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.*
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings of the premium menu: account, terms and privacy, the log export, the version. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val server = LocalServer.start()
    private val activity = start(MainPremiumActivity::class.java) {
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        License.save(3, 2, Long.MAX_VALUE)
    }
    /**
     * This depends on activity being already built; opening Settings from the menu and settling
     * yields the fragment that every test acts on.
     */
    private val settings = activity.run {
        shadowOf(this).clickMenuItem(R.id.action_settings)
        settle(this, 10)
        shown() as SettingsFragment
    }
    private val shadow = shadowOf(activity)

    @After
    fun end() = stop(server)

    /**
     * Looks up the preference by key, so a renamed key fails here with a null assertion rather
     * than silently doing nothing.
     */
    private fun click(key: String) {
        settings.findPreference<Preference>(key)!!.performClick()
        settle(activity, 2)
    }

    @Test
    fun accountRowSignsOutThenOpensSignIn() {
        val account = settings.findPreference<LionicPreference>("p_account")!!
        assertEquals(listOf("uid-1", activity.getString(R.string.app_account_logout)), listOf(account.summaryText, account.buttonText))
        // The row's single button signs out, which removes both the credential and the licence and
        // switches the row to the sign-in texts.
        settings.requireView().findViewById<Button>(R.id.b_action).performClick()
        assertNull(CredentialLionic.getInstance())
        assertNull(License.load())
        assertEquals(listOf(activity.getString(R.string.app_function_status_not_logged_in), activity.getString(R.string.app_account_login)),
            listOf(account.summaryText, account.buttonText))

        settle(activity, 2)
        // The same button now starts the sign-in page for a result, with the login URL in the url
        // extra.
        settings.requireView().findViewById<Button>(R.id.b_action).performClick()
        val signIn = shadow.nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, signIn.component!!.className)
        assertEquals(WebViewActivity.loginUrl, signIn.getStringExtra("url"))
        // the sign-in page answers, and the row shows the new account
        CredentialLionic.setInstance("id-token-2", "uid-2", 3600)
        shadow.receiveResult(signIn, Activity.RESULT_OK, null)
        settle(activity, 2)
        assertEquals("uid-2", account.summaryText)
    }

    @Test
    fun termsPrivacyAndVersion() {
        click("p_terms_of_use")
        val terms = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        // Both links are built on the local server's URL.
        assertEquals(server.url + "/terms-of-use/", terms.dataString)
        click("p_privacy_policy")
        assertEquals(server.url + "/privacy-policy/", shadow.nextStartedActivity.dataString)
        val version = settings.findPreference<Preference>("p_version")!!.summary.toString()
        // Only the prefix is checked; the message argument prints the whole summary if the check
        // fails.
        assertTrue(version, version.startsWith("v5.1.0-1021 (" + activity.getString(R.string.app_brand)))
    }

    @Test
    fun sixQuickTapsOnContactUsExportTheLog() {
        logger.Logger.info("settings export marker")
        val log = File(activity.filesDir, "log/lionic-security.txt").readText()
        assertTrue(log.contains("settings export marker"))
        // Five taps start nothing. The sixth starts a create-document picker for plain text.
        repeat(5) { click("p_contact_us") }
        assertNull(shadow.nextStartedActivityForResult)
        click("p_contact_us")
        val pick = shadow.nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/plain"), listOf(pick.action, pick.type))
        // The picked document's stream is a ByteArrayOutputStream registered with the shadow
        // resolver, so the exported bytes can be read back and checked against the log read
        // earlier.
        val document = Uri.parse("content://documents/picked.txt")
        val out = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, out)
        shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(document))
        settle(activity, 2)
        assertTrue(out.toString("UTF-8").startsWith(log))
        assertEquals("The log is exported.", ShadowToast.getTextOfLatestToast())
        // the count starts again; a cancelled picker writes nothing
        repeat(5) { click("p_contact_us") }
        assertNull(shadow.nextStartedActivityForResult)
        click("p_contact_us")
        val toasts = ShadowToast.shownToastCount()
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle(activity, 2)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
