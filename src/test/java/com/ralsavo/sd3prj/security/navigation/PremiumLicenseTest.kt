package com.ralsavo.sd3prj.security.navigation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import com.android.billingclient.api.*
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.billing.BillingClientLifecycle
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.ralsavo.sd3prj.security.view.WebViewActivity
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The premium licence dialog: status, Google Pay, a posted purchase, the activation code. */
@RunWith(RobolectricTestRunner::class)
class PremiumLicenseTest {
    private lateinit var server: LocalServer
    private lateinit var activity: MainPremiumActivity
    private val billing = BillingClientLifecycle.getInstance(LCApplication.getInstance())
    private val launched = ArrayList<BillingFlowParams>()
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    // Play billing that is connected but never pays: it only records the flows it is asked to launch
    private val client = object : BillingClient() {
        override fun getConnectionState() = 2
        override fun isFeatureSupported(feature: String) = ok
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = ok.also { launched.add(params) }
        @Deprecated("billing 4") override fun queryPurchases(type: String) = Purchase.PurchasesResult(ok, emptyList())
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {}
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
        override fun endConnection() {}
        override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) {}
        override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(ok, mutableListOf())
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) {}
        override fun startConnection(l: BillingClientStateListener) {}
        override fun isReady() = true
    }
    private val clientField = BillingClientLifecycle::class.java.getDeclaredField("billingClient").apply { isAccessible = true }

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.clear()
        clientField.set(billing, client)
        billing.purchases.value = null
        billing.productDetails.value = null
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        // the start's purchases query (none) syncs the licence: the server refuses
        waitFor(activity) { License.load() != null }
        assertEquals(listOf(1, 1), License.load()!!.let { listOf(it.type, it.status) })
    }

    @After
    fun stop() {
        server.stop()
        clientField.set(billing, null)
        License.clear()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private val dialog get() = AppDialogs.currentDialog as AlertDialog
    private fun button(which: Int) = dialog.getButton(which)

    private fun openLicence(): String {
        shadowOf(activity).clickMenuItem(R.id.action_license)
        settle(activity, 2)
        return dialog.findViewById<TextView>(R.id.tv_status_value)!!.text.toString()
    }

    private fun date(time: Long) = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date(time))

    @Test
    fun unpaidPaysWithGoogleAndAPostedPurchaseIsRefused() {
        assertEquals(activity.getString(R.string.app_license_status_expired), openLicence())
        // no product details yet: the fallback price, and nothing to buy
        assertEquals(activity.getString(R.string.app_license_google_pay, "USD", "$1.00"), button(DialogInterface.BUTTON_POSITIVE).text.toString())
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        assertEquals(listOf<BillingFlowParams>(), launched)

        val details = SkuDetails("""{"productId":"subscription_month","type":"subs","price":"NT$90.00","price_amount_micros":90000000,"price_currency_code":"TWD"}""")
        billing.productDetails.value = mapOf("subscription_month" to details)
        settle(activity, 2)
        openLicence()
        assertEquals(activity.getString(R.string.app_license_google_pay, "TWD", "NT$90.00"), button(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertTrue(button(DialogInterface.BUTTON_POSITIVE).isEnabled)
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        assertEquals(1, launched.size)
        // billing 4's flow params keep the SkuDetails to buy in zzj()
        assertEquals("subscription_month", launched[0].zzj()[0].sku)

        // the purchase the test posts goes to the server with the sign-in token: refused, unpaid
        val purchase = Purchase("""{"productId":"subscription_month","purchaseToken":"token-1","purchaseState":1}""", "sig")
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
        assertEquals(activity.getString(R.string.app_license_status_paid), openLicence())
        assertFalse(button(DialogInterface.BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun statusShowsTrialPaidOrExpiredWithTheDate() {
        val week = System.currentTimeMillis() + 7 * 86_400_000L
        License.save(1, 2, week)
        assertEquals(activity.getString(R.string.app_license_status_trial) + " (~${date(week)})", openLicence())
        assertTrue(button(DialogInterface.BUTTON_POSITIVE).isEnabled.not())
        License.save(2, 2, week)
        assertEquals(activity.getString(R.string.app_license_status_paid) + " (~${date(week)})", openLicence())
        assertTrue(button(DialogInterface.BUTTON_NEGATIVE).isEnabled)
        License.save(3, 2, 0)
        assertEquals(activity.getString(R.string.app_license_status_paid), openLicence())
        assertFalse(button(DialogInterface.BUTTON_NEGATIVE).isEnabled)
        License.save(2, 1, week)
        assertEquals(activity.getString(R.string.app_license_status_expired), openLicence())
        assertTrue(button(DialogInterface.BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun activationCodeNeedsNineteenCharactersAndNetworkAndIsRefused() {
        openLicence()
        fun activate(code: String): CharSequence? {
            button(DialogInterface.BUTTON_NEUTRAL).performClick()
            settle(activity, 2)
            val field = dialog.findViewById<EditText>(R.id.et_code)!!
            field.setText(code)
            ShadowToast.reset()
            button(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor(activity) { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast().also { openLicence() }
        }
        val fail = activity.getString(R.string.app_license_activation_code_fail)
        assertEquals(fail, activate("abcd1234efgh567"))
        // a well-formed code goes to the server, which refuses it
        assertEquals(fail, activate("abcd1234efgh5678"))
        assertEquals(1, License.load()!!.status)
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).clearAllNetworks()
        assertEquals(activity.getString(R.string.app_issue_network), activate("abcd1234efgh5678"))
    }

    @Test
    fun gatedFeatureAsksForSignInThenForTheLicence() {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        settle(activity, 10)
        // unpaid: the expired message, whose OK opens the licence dialog
        activity.findViewById<View>(R.id.cl_summary).performClick()
        settle(activity, 2)
        assertEquals(activity.getString(R.string.app_license_expired), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        assertEquals(activity.getString(R.string.app_license_status_expired), dialog.findViewById<TextView>(R.id.tv_status_value)!!.text.toString())
        // signed out: the sign-in page
        CredentialLionic.delInstance()
        activity.findViewById<View>(R.id.cl_summary).performClick()
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity.loginUrl, signIn.getStringExtra("url"))
    }
}
