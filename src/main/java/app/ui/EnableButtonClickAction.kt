package app.ui

import analytics.Analytics
import android.content.Intent
import android.view.View
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.SmsService
import app.dialog.DeviceUtils

class EnableButtonClickAction(
    private val view: View?,
    private val fragment: SmsGuardMainFragment
) {

    fun handleClick() {
        // A null view matches neither id, so the click does nothing.
        when (view?.id) {
            R.id.cl_summary -> {
                val recordFragment = SmsGuardRecordFragment()
                fragment.replaceFragment(recordFragment, true)
            }

            R.id.b_enable -> {
                // With overlay permission, this press turns guarding off: the service stops and
                // the button offers enabling again.
                if (DeviceUtils.canDrawOverlays()) {
                    fragment.binding.bEnable.text = fragment.getString(R.string.general_enable)
                    Analytics.logEvent(false, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory")
                    fragment.requireActivity().stopService(Intent(fragment.context, SmsService::class.java))
                } else {
                    fragment.enableAccessibilityIfNeeded()
                }
            }
        }
    }
}
