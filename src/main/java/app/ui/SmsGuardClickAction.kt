package app.ui

import android.view.View
import app.license.License
import app.ui.DialogHostActivity as HostActivity

class SmsGuardClickAction(private val view: View, private val fragment: SmsGuardMainFragment) : () -> Unit {
    /**
     * Hands EnableButtonClickAction to the host under the SMS_GUARD service type.
     */
    override fun invoke() {
        (fragment.requireActivity() as HostActivity).onServiceReady(License.ServiceType.SMS_GUARD,
            EnableButtonClickAction(view, fragment)
        )
    }
}
