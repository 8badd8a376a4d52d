package app.ui

import android.view.View
import android.widget.ProgressBar
import app.license.License
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.view.MainPremiumActivity

suspend fun SignInPurchaseSync(activity: MainPremiumActivity) {
    (activity.binding!!.progressBar as ProgressBar).visibility = View.VISIBLE
    // With no ID token, the progress bar is hidden and no license refresh happens.
    val token = CredentialLionic.instance?.idToken ?: run {
        (activity.binding!!.progressBar as ProgressBar).visibility = View.GONE
        return
    }

    // Only the first purchase is sent; null when the list is null or empty.
    val purchase = activity.billingViewModel.purchases.value?.takeIf { it.isNotEmpty() }?.first()
    License.refreshWithGoogle(token, purchase)
    activity.refreshStatus()

    (activity.binding!!.progressBar as ProgressBar).visibility = View.GONE
}

// The saved credential (CredentialLionic.getInstance) under the name this file uses.
private val CredentialLionic.Companion.instance get() = getInstance()

