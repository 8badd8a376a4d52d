package com.ralsavo.sd3prj.security.navigation

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dialog.AppDialogs
import app.license.License
import app.ui.MainFetActivity
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.view.WebViewActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The fet licence dialog: its two parts, the carrier portal, and the refreshes. */
@RunWith(RobolectricTestRunner::class)
class FetLicenseTest {
    private lateinit var server: LocalServer
    private lateinit var activity: MainFetActivity

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.clear()
        activity = Robolectric.buildActivity(MainFetActivity::class.java).setup().get()
        settle(activity)
    }

    @After
    fun stop() {
        server.stop()
        License.clear()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private val dialog get() = AppDialogs.currentDialog as AlertDialog

    // Opens the dialog on a licence of [status]: the two parts' texts and the buttons' states
    private fun open(status: Int): List<Any> {
        License.save(4, status, Long.MAX_VALUE)
        shadowOf(activity).clickMenuItem(R.id.action_license)
        settle(activity, 2)
        return listOf(R.id.tv_status_security_value, R.id.tv_status_protection_value).map { dialog.findViewById<TextView>(it)!!.text.toString() } +
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { dialog.getButton(it).isEnabled }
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
        for ((button, op) in listOf(DialogInterface.BUTTON_POSITIVE to "subscribe", DialogInterface.BUTTON_NEGATIVE to "unsubscribe")) {
            open(3)
            dialog.getButton(button).performClick()
            waitFor(activity) { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val portal = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(WebViewActivity::class.java.name, portal.component!!.className)
            val url = Uri.parse(portal.getStringExtra("url"))
            assertEquals(server.url + "/scs/carrier/", url.toString().substringBefore('?'))
            assertEquals(op, url.getQueryParameter("op"))
            assertEquals(License.ProductLine.SECURITY.id, url.getQueryParameter("sid"))
            assertTrue(url.getQueryParameter("_session_id")!!.isNotEmpty())
            // back from the portal: the carrier's licence (refused) replaces the saved one
            shadowOf(activity).receiveResult(portal, Activity.RESULT_OK, null)
            waitFor(activity) { License.load()?.status == 1 }
        }
    }

    @Test
    fun withoutSessionThePortalIsNotOpened() {
        open(3)
        val licence = dialog
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(activity) { AppDialogs.currentDialog.let { it != null && it !== licence } }
        assertEquals(activity.getString(R.string.app_issue_network), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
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
