/*
 * Routes a click by view id. The summary opens AppLockRecordFragment, and the settings button
 * requests permissions.
 */
package app.ui

import android.view.View
import com.ralsavo.sd3prj.premium.R

class SummaryClickHandler(private val view: View?, private val fragment: AppLockMainFragment) : () -> Unit {

    override fun invoke() {
        when (view?.id) {
            R.id.cl_summary -> fragment.replaceFragment(AppLockRecordFragment(), true)
            R.id.b_settings -> fragment.requestRequiredPermissions()
        }
    }
}
