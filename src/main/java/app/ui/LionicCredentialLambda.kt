package app.ui

import com.ralsavo.sd3prj.security.credential.CredentialLionic
import app.ui.SettingsFragment as AppSettingFragment

class LionicCredentialLambda(private val fragment: AppSettingFragment) : () -> Unit {
    override fun invoke() {
        // Re-read so updateUi draws from the current instance.
        fragment.credential = CredentialLionic.getInstance()
        fragment.updateUi()
    }
}
