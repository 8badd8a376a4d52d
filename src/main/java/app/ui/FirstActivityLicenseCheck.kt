/*
 * Chooses how to refresh the stored licence based on the build flavor. It skips the refresh when a
 * licence exists and is not due. Otherwise it refreshes through the flavor's credential, or saves
 * a trial licence for free builds. Each path ends by returning true, so callers cannot use the
 * result to detect a failed refresh.
 */
package app.ui

import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.view.FirstActivity
import app.license.License
import logger.Logger
import com.ralsavo.sd3prj.premium.BuildConfig

private const val BILLING_TYPE = BuildConfig.FLAVOR

class FirstActivityLicenseCheck(
    private val activity: FirstActivity
) {

    suspend fun check(): Boolean {
        val companion = License.Companion
        val license = companion.getLicense()

        // Returns at once only when a licence is stored and needs no refresh. A missing licence
        // always goes on to the flavor handling.
        if (license != null && !License.allowsService()) {
            Logger.log("License = $license")
            return true
        }

        // A flavor other than the three handled here skips straight to the final log.
        when (BILLING_TYPE) {
            "premium" -> {
                val credential = CredentialLionic.getInstance()

                if (credential != null) {
                    val token = credential.idToken
                    val purchases = activity.billingViewModel.purchases.value
                    // Only the first known purchase is sent. With no purchases, or none loaded
                    // yet, null is passed.
                    val purchase = if (!purchases.isNullOrEmpty()) purchases[0] else null

                    companion.refreshWithGoogle(token, purchase)
                    activity.billingClientLifecycle.queryPurchases()
                } else {
                    Logger.log("License = ${companion.getLicense()}")
                    // Without a signed-in credential no refresh is tried.
                    return true
                }
            }

            "fet" -> {
                val credential = CredentialFET.getInstance()

                if (credential != null) {
                    companion.refreshWithFET()
                } else {
                    Logger.log("License = ${companion.getLicense()}")
                    return true
                }
            }

            "free" -> {
                // Free builds get a seven-day license.
                companion.save(
                    1,
                    2,
                    System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000
                )
                // The expiry is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms after now. This fits in
                // an Int, so the product does not overflow.
                Logger.log("License = ${companion.getLicense()}")
                return true
            }
        }

        Logger.log("License = ${companion.getLicense()}")
        return true
    }
}

private fun License.Companion.getLicense() = load()

// Whether the licence service may be asked: the stored licence is due for a refresh
private fun License.Companion.allowsService() = needsRefresh()
