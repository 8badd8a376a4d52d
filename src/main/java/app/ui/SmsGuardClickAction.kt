/*
 * Click callback that passes the SMS guard service type to the host activity's onServiceReady,
 * together with an EnableButtonClickAction built from the clicked view and fragment.
 */
package app.ui

import android.view.View
import app.license.License

class SmsGuardClickAction(private val view: View, private val fragment: SmsGuardMainFragment) : () -> Unit {
    override fun invoke() {
        (fragment.requireActivity() as DialogHostActivity).onServiceReady(License.ServiceType.SMS_GUARD,
            EnableButtonClickAction(view, fragment)
        )
    }
}
