package com.ralsavo.sd3prj.security.view

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.dialog.AppDialogs
import app.ui.SignInPurchaseSync
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import kotlinx.coroutines.launch

/**
 * Takes the 19-character activation code of the licence dialog (LicenseActivationClickListener)
 * and asks the licence server to activate it for the signed-in account. An activated code is
 * read back with the licence (SignInPurchaseSync); a refused one shows the failure message.
 */
class ActivationCodeHandler(private val activity: MainPremiumActivity) : AppDialogs.DialogAction {
    override fun onResult(vararg args: Any?) {
        val code = args.firstOrNull() as? String ?: return
        activity.lifecycleScope.launch {
            val idToken = CredentialLionic.getInstance()?.idToken
            if (idToken != null && APIService.getLicenseActivation(idToken, code)) {
                SignInPurchaseSync(activity)
            } else {
                Toast.makeText(activity, R.string.app_license_activation_code_fail, Toast.LENGTH_LONG).show()
            }
        }
    }
}
