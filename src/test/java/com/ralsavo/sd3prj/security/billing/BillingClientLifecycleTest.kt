/*
 * Checks the reports that the shared BillingClientLifecycle instance sends to its
 * responseListener, with each reported purchase list collected in responses. The main looper is
 * drained before asserting because the reports reach the listener only once queued main-thread
 * work has run.
 */
package com.ralsavo.sd3prj.security.billing

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ralsavo.sd3prj.security.LCApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingClientLifecycleTest {
    private val billing = BillingClientLifecycle.getInstance(LCApplication.getInstance())
    /**
     * One entry per listener call; the list itself can be null, since the listener receives a
     * nullable list.
     */
    private val responses = ArrayList<List<Purchase>?>()

    init {
        billing.responseListener = BillingClientLifecycle.BillingResponseListener { responses.add(it) }
    }

    @Test
    fun failedConnectionReportsNoPurchases() {
        // After create and a drained looper, exactly one report arrives and it holds an empty
        // list; a following queryPurchases adds a second report.
        billing.create()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(emptyList<Purchase>()), responses)
        billing.queryPurchases()
        assertEquals(2, responses.size)
    }

    @Test
    fun updatedPurchasesArePosted() {
        val purchase = Purchase("""{"productId":"subscription_month","purchaseToken":"token","purchaseState":1}""", "")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // A purchase with purchaseState 1 and response code OK reaches both the purchases value
        // and the listener as the same one-item list.
        billing.onPurchasesUpdated(ok, mutableListOf(purchase))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(purchase), billing.purchases.value)
        assertEquals(listOf(listOf(purchase)), responses)
    }
}
