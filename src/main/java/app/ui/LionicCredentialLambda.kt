/*
 * Stores the current CredentialLionic instance on the settings fragment, then refreshes its UI.
 */
package app.ui

import com.ralsavo.sd3prj.security.credential.CredentialLionic

class LionicCredentialLambda(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {
        fragment.credential = CredentialLionic.getInstance()
        fragment.updateUi()
    }
}
