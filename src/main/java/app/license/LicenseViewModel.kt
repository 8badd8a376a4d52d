package app.license

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.ralsavo.sd3prj.security.LCApplication
import com.android.billingclient.api.Purchase
import data.ProductDetails
import data.SettingsClickHandler

class LicenseViewModel(application: Application) : AndroidViewModel(application) {
    val licenseStatuses: MutableLiveData<Map<String, ProductDetails>>

    val purchases: MutableLiveData<List<Purchase>>
    val licenseEvent = MutableLiveData<SettingsClickHandler>()
    val messages = MutableLiveData<String>()

    init {
        val application = getApplication<LCApplication>()
        licenseStatuses = application.billingClientLifecycle.productDetails
        purchases = application.billingClientLifecycle.purchases
    }
}
