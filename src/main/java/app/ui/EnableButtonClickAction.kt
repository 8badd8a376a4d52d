/*
 * Handles taps on the SMS guard main screen. The summary row opens the record list, and the enable
 * button turns the guard off when it is on, or hands enabling to the fragment when it is off.
 */
package app.ui

import util.Analytics
import android.content.Intent
import android.view.View
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.SmsService
import app.dialog.DeviceUtils

class EnableButtonClickAction(
    private val view: View?,
    private val fragment: SmsGuardMainFragment
) : () -> Unit {

    /**
     * Being a function type lets this object be passed straight to a click listener.
     */
    override fun invoke() = handleClick()

    fun handleClick() {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (view?.id) {
            R.id.cl_summary -> {
                val recordFragment = SmsGuardRecordFragment()
                fragment.replaceFragment(recordFragment, true)
            }

            R.id.b_enable -> {
                // With the guard on, this press turns it off: the service stops and
                // the button offers enabling again.
                if (DeviceUtils.isSafeBrowsingSmsGuardEnabled()) {
                    fragment.binding!!.bEnable.text = fragment.getString(R.string.general_enable)
                    Analytics.put(false, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory")
                    fragment.requireActivity().stopService(Intent(fragment.context, SmsService::class.java))
                } else {
                    fragment.enableAccessibilityIfNeeded()
                }
            }
        }
    }
}
