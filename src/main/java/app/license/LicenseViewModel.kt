/*
 * Shares the billing lifecycle's product-details and purchases LiveData instances with the UI, so
 * observers see whatever that lifecycle posts. licenseEvent and messages are separate LiveData
 * owned by this view model.
 */
package app.license

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.ralsavo.sd3prj.security.LCApplication
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails

class LicenseViewModel(application: Application) : AndroidViewModel(application) {
    val licenseStatuses: MutableLiveData<Map<String, SkuDetails>>

    val purchases: MutableLiveData<List<Purchase>>
    val licenseEvent = MutableLiveData<BillingFlowParams>()
    val messages = MutableLiveData<String>()

    init {
        val application = getApplication<LCApplication>()
        licenseStatuses = application.billingClientLifecycle.productDetails
        purchases = application.billingClientLifecycle.purchases
    }
}
