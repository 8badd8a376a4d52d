/*
 * Click callback that casts the fragment's activity to DialogHostActivity and passes it the web
 * protection service type plus a ViewClickAction for the clicked view.
 */
package app.ui

import android.view.View
import app.license.License

class WebProtectionClickAction(private val view: View, private val fragment: WebProtectionMainFragment) : () -> Unit {
    override fun invoke() {
        (fragment.requireActivity() as DialogHostActivity).onServiceReady(License.ServiceType.WEB_PROTECTION,
            ViewClickAction(view, fragment)
        )
    }
}
