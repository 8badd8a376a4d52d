/*
 * Keeps one Google Play billing connection for the app and turns its answers into LiveData and a
 * listener call. create() builds the client once, then connect() either queries purchases at once
 * or starts a connection. That connection's setup callback fetches the monthly subscription's
 * details and then the purchases. Each purchase list reaches both [purchases] and
 * [responseListener] through post. A failed setup or query, or a client not ready, reaches only
 * the listener, as an empty list.
 */
package com.ralsavo.sd3prj.security.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import logger.Logger

/**
 * The app's Google Play billing connection: the subscription's details and the user's purchases.
 * A connection or a purchase query that fails is reported to [responseListener] as no purchases.
 */
class BillingClientLifecycle private constructor(private val app: Application) :
    DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    fun interface BillingResponseListener {
        fun onResponse(purchases: List<Purchase>?)
    }

    val purchases = MutableLiveData<List<Purchase>>()

    // Billing 4 describes a product by its SkuDetails, keyed by product id.
    val productDetails = MutableLiveData<Map<String, SkuDetails>>()

    var responseListener: BillingResponseListener? = null

    private var billingClient: BillingClient? = null

    override fun onCreate(owner: LifecycleOwner) = create()

    override fun onDestroy(owner: LifecycleOwner) = disconnect()

    fun create() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build()
        }
        connect()
    }

    fun connect() {
        // With no client yet, create() builds one and calls back into connect(), so this goes
        // round only once.
        val client = billingClient ?: return create()
        if (client.isReady) queryPurchases() else client.startConnection(this)
    }

    fun disconnect() {
        billingClient?.let { if (it.isReady) it.endConnection() }
    }

    /** Starts the purchase flow of [params]; the result comes back through onPurchasesUpdated. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        val client = billingClient
        // Launching before setup finishes only logs, and the caller gets no purchase callback.
        if (client == null || !client.isReady) return Logger.warn("Billing is not ready")
        client.launchBillingFlow(activity, params)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        Logger.debug("Billing setup: ${result.responseCode} ${result.debugMessage}")
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            queryProductDetails()
            queryPurchases()
        } else {
            respond(emptyList())
        }
    }

    override fun onBillingServiceDisconnected() {
        Logger.debug("Billing service disconnected")
    }

    fun queryPurchases() {
        val client = billingClient
        if (client == null || !client.isReady) return respond(emptyList())
        // Only subscriptions are queried; an error code sends an empty list to the listener and
        // leaves [purchases] as it was.
        client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) post(list) else respond(emptyList())
        }
    }

    private fun queryProductDetails() {
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(listOf(PRODUCT))
            .build()
        billingClient?.querySkuDetailsAsync(params) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // Keyed by sku, so with the one requested product this map has at most one entry;
                // a failed query keeps the previous map.
                productDetails.postValue(list.associateBy { it.sku })
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        Logger.debug("Purchases updated: ${result.responseCode}")
        // Other codes, such as a cancelled purchase, reach neither [purchases] nor the listener.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) post(list)
    }

    private fun post(list: List<Purchase>) {
        purchases.postValue(list)
        respond(list)
    }

    private fun respond(list: List<Purchase>) {
        responseListener?.onResponse(list)
    }

    companion object {
        private const val PRODUCT = "subscription_month"

        @Volatile
        private var instance: BillingClientLifecycle? = null

        @JvmStatic
        fun getInstance(app: Application): BillingClientLifecycle =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each building an
                // instance; the Application from the first call is kept and later ones are
                // ignored.
                instance ?: BillingClientLifecycle(app).also { instance = it }
            }
    }
}
