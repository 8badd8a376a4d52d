/*
 * Shows the progress bar and, when a saved credential has an ID token, refreshes the license with
 * that token and one purchase, then refreshes the activity's status and hides the bar. Without a
 * token it hides the bar and returns without touching the license.
 */
package app.ui

import android.view.View
import app.license.License
import app.license.LicenseViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ActivityMainBinding
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.view.MainPremiumActivity

suspend fun SignInPurchaseSync(activity: MainPremiumActivity) {
    activity.binding!!.progressBar.visibility = View.VISIBLE
    val token = CredentialLionic.instance?.idToken ?: run {
        activity.binding!!.progressBar.visibility = View.GONE
        return
    }

    // Only the first purchase is sent; a missing or empty list sends null.
    val purchase = activity.billingViewModel.purchases.value?.takeIf { it.isNotEmpty() }?.first()
    License.refreshWithGoogle(token, purchase)
    activity.refreshStatus()

    activity.binding!!.progressBar.visibility = View.GONE
}

// The activity's views, bound from its content, and its billing view model.
private val MainPremiumActivity.binding: ActivityMainBinding? get() = ActivityMainBinding.bind(findViewById(R.id.drawer_layout))
private val MainPremiumActivity.billingViewModel get() = ViewModelProvider(this).get(LicenseViewModel::class.java)

// The saved credential (CredentialLionic.getInstance) under the name this file uses.
private val CredentialLionic.Companion.instance get() = getInstance()

