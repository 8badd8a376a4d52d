/*
 * Tests the premium licence with Play billing replaced by a local BillingClient that reports
 * itself connected, records each launched billing flow and never pays. The local server refuses
 * what it is sent. The activity's setup writes the client into BillingClientLifecycle's private
 * billingClient field by reflection, clears purchases and product details, and signs in; end nulls
 * the field again. init waits until the start's purchase sync has stored a licence, so each test
 * begins from the server's refusal.
 */
package com.ralsavo.sd3prj.security.navigation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface.*
import android.net.ConnectivityManager
import android.widget.EditText
import app.license.License
import com.android.billingclient.api.*
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.billing.BillingClientLifecycle
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.view.*
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Test
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The premium licence: its gate, the dialog's status, Google Pay, a posted purchase, the activation code. */
@RunWith(RobolectricTestRunner::class)
class PremiumLicenseTest {
    /**
     * A getter, so each use calls getInstance again instead of holding a reference.
     */
    private val billing get() = BillingClientLifecycle.getInstance(LCApplication.getInstance())
    private val launched = ArrayList<BillingFlowParams>()
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    // Play billing that is connected but never pays: it only records the flows it is asked to launch
    private val client = object : BillingClient() {
        // 2 is BillingClient.ConnectionState.CONNECTED.
        override fun getConnectionState() = 2
        override fun isFeatureSupported(f: String) = ok
        // Records the params and reports OK without any payment; the tests read launched to see
        // which product was requested.
        override fun launchBillingFlow(a: Activity, p: BillingFlowParams): BillingResult = ok.also { launched.add(p) }
        @Deprecated("billing 4") override fun queryPurchases(t: String) = Purchase.PurchasesResult(ok, emptyList())
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {}
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
        override fun endConnection() {}
        override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) {}
        override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) {}
        // Answers at once with an empty list, so the start's sync has no purchase to send.
        override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(ok, mutableListOf())
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) {}
        override fun startConnection(l: BillingClientStateListener) {}
        override fun isReady() = true
    }
    /**
     * Set in the setup block and set back to null in end, so the fake client does not outlive the
     * test.
     */
    private val clientField = BillingClientLifecycle::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
    private val server = LocalServer.start()
    private val activity = start(MainPremiumActivity::class.java) {
        clientField.set(billing, client)
        // Cleared so that values left in the lifecycle instance from earlier use do not carry into
        // this test.
        billing.purchases.value = null
        billing.productDetails.value = null
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
    }

    init {
        // the start's purchases query (none) syncs the licence: the server refuses
        waitFor(activity) { License.load() != null }
    }

    @After
    fun end() {
        clientField.set(billing, null)
        stop(server)
    }

    private fun s(id: Int) = activity.getString(id)
    private fun button(which: Int) = dialog.getButton(which)

    private fun openLicence(): String {
        shadowOf(activity).clickMenuItem(R.id.action_license)
        settle(activity, 2)
        return dialog.text(R.id.tv_status_value)
    }

    /**
     * Formats an expiry time the way the dialog is expected to show it, as year/month/day in the
     * default locale.
     */
    private fun date(time: Long) = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date(time))

    @Test
    fun unpaidPaysWithGoogleAndAPostedPurchaseIsRefused() {
        // The refused sync stored type 1 with status 1, which the dialog shows as expired.
        assertEquals(listOf(1, 1), License.load()!!.let { listOf(it.type, it.status) })
        assertEquals(s(R.string.app_license_status_expired), openLicence())
        // no product details yet: the fallback price, and nothing to buy
        assertEquals(activity.getString(R.string.app_license_google_pay, "USD", "$1.00"), button(BUTTON_POSITIVE).text.toString())
        button(BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        assertEquals(listOf<BillingFlowParams>(), launched)

        // SkuDetails parses the JSON. Once productDetails holds it under subscription_month, the
        // button shows its currency code and price.
        val details = SkuDetails("""{"productId":"subscription_month","type":"subs","price":"NT$90.00","price_amount_micros":90000000,"price_currency_code":"TWD"}""")
        billing.productDetails.value = mapOf("subscription_month" to details)
        openLicence()
        assertEquals(activity.getString(R.string.app_license_google_pay, "TWD", "NT$90.00"), button(BUTTON_POSITIVE).text.toString())
        button(BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        // billing 4's flow params keep the SkuDetails to buy in zzj()
        assertEquals(listOf("subscription_month"), launched.map { it.zzj()[0].sku })

        // the purchase the test posts goes to the server with the sign-in token: refused, unpaid
        val purchase = Purchase("""{"productId":"subscription_month","purchaseToken":"token-1","purchaseState":1}""", "sig")
        // The licence is cleared so that waitFor can tell when the posted purchase's sync has
        // stored a new one.
        License.clear()
        billing.onPurchasesUpdated(ok, mutableListOf(purchase))
        waitFor(activity) { License.load() != null }
        assertEquals(listOf(1, 1), License.load()!!.let { listOf(it.type, it.status) })
        // only when the server cannot be reached does the local purchase count
        System.setProperty(Cloud.PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        billing.onPurchasesUpdated(ok, mutableListOf(purchase))
        waitFor(activity) { License.load()?.status == 2 }
        assertEquals(3, License.load()!!.type)
        // paid: Google Pay is disabled
        assertEquals(s(R.string.app_license_status_paid), openLicence())
        assertFalse(button(BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun statusShowsTrialPaidOrExpiredWithTheDate() {
        // Seven days ahead, at 86,400,000 ms per day.
        val week = System.currentTimeMillis() + 7 * 86_400_000L
        // Type 1 with status 2 is a trial, type 2 is paid with its date, and type 3 with a zero
        // time is paid with no date; status 1 is expired. The positive button is off during the
        // trial and on when expired; the negative button is on for type 2 and off for type 3.
        License.save(1, 2, week)
        assertEquals(s(R.string.app_license_status_trial) + " (~${date(week)})", openLicence())
        assertFalse(button(BUTTON_POSITIVE).isEnabled)
        License.save(2, 2, week)
        assertEquals(s(R.string.app_license_status_paid) + " (~${date(week)})", openLicence())
        assertTrue(button(BUTTON_NEGATIVE).isEnabled)
        License.save(3, 2, 0)
        assertEquals(s(R.string.app_license_status_paid), openLicence())
        assertFalse(button(BUTTON_NEGATIVE).isEnabled)
        License.save(2, 1, week)
        assertEquals(s(R.string.app_license_status_expired), openLicence())
        assertTrue(button(BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun activationCodeNeedsNineteenCharactersAndNetworkAndIsRefused() {
        openLicence()
        // The code as the field shows it, and the toast OK gives
        fun activate(code: String): String {
            // Each call opens code entry from the neutral button and types the code. It resets
            // toasts so only this attempt's toast counts, then reopens the licence dialog after
            // reading the result.
            button(BUTTON_NEUTRAL).performClick()
            settle(activity, 2)
            val field = dialog.findViewById<EditText>(R.id.et_code)!!.apply { setText(code) }
            ShadowToast.reset()
            button(BUTTON_POSITIVE).performClick()
            waitFor(activity) { ShadowToast.getTextOfLatestToast() != null }
            return "${field.text} ${ShadowToast.getTextOfLatestToast()}".also { openLicence() }
        }
        val fail = s(R.string.app_license_activation_code_fail)
        // The field shows the input upper-cased with a dash after every four characters; the
        // fifteen-character code gets the failure toast.
        assertEquals("ABCD-1234-EFGH-567 $fail", activate("abcd1234efgh567"))
        // a well-formed code goes to the server, which refuses it
        assertEquals("ABCD-1234-EFGH-5678 $fail", activate("abcd1234efgh5678"))
        // The refusal leaves the stored status at 1.
        assertEquals(1, License.load()!!.status)
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network and no networks at all, the same code gets the network message
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).clearAllNetworks()
        assertEquals("ABCD-1234-EFGH-5678 " + s(R.string.app_issue_network), activate("abcd1234efgh5678"))
    }

    @Test
    fun gatedFeatureAsksForSignInThenForTheLicence() {
        // Row 4's summary is gated; with the refused, unpaid licence the tap first shows the
        // expired message.
        activity.row(4)
        // unpaid: the expired message, whose OK opens the licence dialog
        activity.tap(R.id.cl_summary)
        assertEquals(s(R.string.app_license_expired), dialog.text(android.R.id.message))
        button(BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        assertEquals(s(R.string.app_license_status_expired), dialog.text(R.id.tv_status_value))
        // signed out: the sign-in page
        CredentialLionic.delInstance()
        // Once signed out, the same tap starts the sign-in page instead of the licence flow.
        activity.tap(R.id.cl_summary)
        assertEquals(WebViewActivity.loginUrl, shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("url"))
    }
}
