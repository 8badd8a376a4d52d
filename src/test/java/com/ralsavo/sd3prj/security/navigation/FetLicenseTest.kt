package com.ralsavo.sd3prj.security.navigation

import android.app.Activity
import android.content.DialogInterface.*
import android.net.Uri
import android.os.Looper
import android.view.View
import app.dialog.AppDialogs
import app.license.License
import app.ui.MainFetActivity
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.view.WebViewActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The fet licence dialog: its two parts, the carrier portal, and the refreshes. */
@RunWith(RobolectricTestRunner::class)
class FetLicenseTest {
    private val server = LocalServer.start()
    private val activity = start(MainFetActivity::class.java)
    private val shadow = shadowOf(activity)

    @After
    fun end() = stop(server)

    // Opens the dialog on a licence of [status]: the two parts' texts and the buttons' states
    private fun open(status: Int): List<Any> {
        License.save(4, status, Long.MAX_VALUE)
        shadow.clickMenuItem(R.id.action_license)
        settle(activity, 2)
        return listOf(R.id.tv_status_security_value, R.id.tv_status_protection_value).map { dialog.text(it) } +
            listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE).map { dialog.getButton(it).isEnabled }
    }

    @Test
    fun dialogShowsSecurityAndProtectionParts() {
        val paid = activity.getString(R.string.app_license_status_paid)
        val expired = activity.getString(R.string.app_license_status_expired)
        assertEquals(listOf(expired, expired, true, false), open(1))
        assertEquals(listOf(paid, paid, false, true), open(2))
        assertEquals(listOf(paid, expired, true, true), open(3))
        assertEquals(listOf(expired, paid, true, true), open(4))
    }

    @Test
    fun subscribeOpensThePortalAndComingBackRefreshes() {
        CredentialFET.setInstance("id-token", "uid-1", 0, 0)
        for ((button, op) in listOf(BUTTON_POSITIVE to "subscribe", BUTTON_NEGATIVE to "unsubscribe")) {
            open(3)
            dialog.getButton(button).performClick()
            waitFor(activity) { shadow.peekNextStartedActivityForResult() != null }
            val portal = shadow.nextStartedActivityForResult.intent
            assertEquals(WebViewActivity::class.java.name, portal.component!!.className)
            val url = Uri.parse(portal.getStringExtra("url"))
            assertEquals(server.url + "/scs/carrier/", url.toString().substringBefore('?'))
            assertEquals(listOf(op, License.ProductLine.SECURITY.id), listOf(url.getQueryParameter("op"), url.getQueryParameter("sid")))
            assertTrue(url.getQueryParameter("_session_id")!!.isNotEmpty())
            // back from the portal: the carrier's licence (refused) replaces the saved one
            shadow.receiveResult(portal, Activity.RESULT_OK, null)
            waitFor(activity) { License.load()?.status == 1 }
        }
    }

    @Test
    fun withoutSessionThePortalIsNotOpened() {
        open(3)
        val licence = dialog
        licence.getButton(BUTTON_POSITIVE).performClick()
        waitFor(activity) { AppDialogs.currentDialog.let { it != null && it !== licence } }
        assertEquals(activity.getString(R.string.app_issue_network), dialog.text(android.R.id.message))
        assertNull(shadow.nextStartedActivityForResult)
    }

    @Test
    fun longPressOnTitleRefreshesWithProgress() {
        CredentialFET.setInstance("id-token", "uid-1", 0, 0)
        open(2)
        val progress = activity.findViewById<View>(R.id.progress_bar)
        assertTrue(dialog.findViewById<View>(R.id.tv_title)!!.performLongClick())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, progress.visibility)
        waitFor(activity) { progress.visibility == View.GONE }
        assertEquals(1, License.load()!!.status)
    }
}
