/*
 * Starts WebViewActivity on a sign-in page served by a LocalServer and plays the browser's part by
 * hand. The URL the WebView was asked to load is fetched with redirects off, and the Location it
 * answers with is handed to the WebViewClient. From that redirect the client stores a
 * CredentialLionic or CredentialFET and starts the flavour's main screen, or it fails when the
 * cloud points at /broken. Credentials and the licence are reset before and after each test.
 */
package com.ralsavo.sd3prj.security.launcher

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dialog.AppDialogs
import app.license.License
import app.ui.MainFetActivity
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.ralsavo.sd3prj.security.view.WebViewActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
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

/** The sign-in pages: their code becomes a credential, then the main screen opens. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var server: LocalServer
    /**
     * A page on another host: signIn passes it through Cloud.url, while loginUrl is used as it
     * stands.
     */
    private val carrierPage = "https://login.telecom.example/mga/sps/oauth/oauth20/authorize?response_type=code" +
            "&client_id=YOUR_CLIENT_ID&scope=openid&redirect_uri=https://www.vendor.example/oauth2/callback&state=state&nonce=nonce"

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.clear()
    }

    @After
    fun stop() {
        server.stop()
        // the credentials and the licence don't outlive the test
        freshStart()
        License.clear()
    }

    // The page the launcher opens, and the redirect with a code its server answers, as a browser follows it
    private fun signIn(url: String, broken: Boolean = false): WebViewActivity {
        // The cloud points at the local server while the page is built; the broken flag changes it
        // only after the redirect is read.
        System.setProperty(Cloud.PROPERTY, server.url)
        val intent = Intent().putExtra("url", if (url == WebViewActivity.loginUrl) url else Cloud.url(url)).putExtra("from", FirstActivity::class.java.name)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val view = web.findViewById<WebView>(R.id.web_view)
        // Robolectric's WebView loads nothing and only records the URL it was asked for, so the
        // test fetches that URL itself.
        val connection = URL(shadowOf(view).lastLoadedUrl).openConnection() as HttpURLConnection
        // Redirects are off so the Location header with the code is read rather than followed.
        connection.instanceFollowRedirects = false
        val redirect = connection.getHeaderField("Location")
        connection.disconnect()
        // broken: the exchange reaches a page that is no answer
        if (broken) System.setProperty(Cloud.PROPERTY, server.url + "/broken")
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, redirect))
        return web
    }

    /**
     * Works like the launcher tests' helper, but gives back the started class name.
     */
    private fun next(activity: Activity): String {
        var started: Intent? = null
        waitLong(activity) { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!.component!!.className
    }

    @Test
    fun accountSignInKeepsCredentialAndOpensMain() {
        val web = signIn(WebViewActivity.loginUrl)
        assertEquals(MainPremiumActivity::class.java.name, next(web))
        val credential = CredentialLionic.getInstance()!!
        // Three dot-separated parts is the shape of a JWT.
        assertTrue(credential.uid.startsWith("u") && credential.idToken.split(".").size == 3)
        assertTrue(web.isFinishing)
    }

    @Test
    fun carrierSignInKeepsUidRefreshesLicenceAndOpensMain() {
        val web = signIn(carrierPage)
        assertEquals(MainFetActivity::class.java.name, next(web))
        val credential = CredentialFET.getInstance()!!
        // The ticket's middle part decodes, as URL-safe Base64, to JSON claims whose sub must be
        // the kept uid.
        val claims = JSONObject(String(Base64.decode(credential.ticket.split(".")[1], Base64.URL_SAFE)))
        assertEquals(claims.getString("sub"), credential.uid)
        // the carrier's licence answer refuses: a carrier licence without a service
        val license = License.load()!!
        assertEquals(4 to 1, license.type to license.status)
    }

    @Test
    fun failedExchangeSignsNobodyIn() {
        val account = signIn(WebViewActivity.loginUrl, broken = true)
        // The account page simply closes, with no main screen and no credential.
        waitLong(account) { account.isFinishing }
        assertNull(shadowOf(account).nextStartedActivity)
        assertNull(CredentialLionic.getInstance())

        val carrier = signIn(carrierPage, broken = true)
        // The carrier page shows a failure dialog first, and only its OK button closes the page.
        waitLong(carrier) { AppDialogs.currentDialog?.isShowing == true }
        val dialog = AppDialogs.currentDialog as AlertDialog
        assertEquals(carrier.getString(R.string.app_sign_in_fail), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitLong(carrier) { carrier.isFinishing }
        assertNull(CredentialFET.getInstance())
        settle(carrier, 5)
    }
}
