package app.ui

import app.license.License
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.android.billingclient.api.Purchase

/**
 * Refreshes the license with the first purchase (if any), then refreshes the activity status.
 * Does nothing if the credential or its ID token is missing.
 */
class PurchaseSyncCoroutine(
    private val purchases: List<Purchase>,
    private val mainActivity: MainPremiumActivity
) {
    suspend fun run() {
        // A missing credential or ID token returns early, so refreshStatus is not called either.
        val credential = CredentialLionic.getInstance() ?: return
        val token = credential.idToken ?: return
        License.refreshWithGoogle(
            token,
            if (purchases.isNotEmpty()) purchases.first() else null
        )
        mainActivity.refreshStatus()
    }
}
