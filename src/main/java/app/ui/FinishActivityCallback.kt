/*
 * A dialog action that finishes the web view activity, whatever result arguments it receives.
 */
package app.ui

import app.dialog.AppDialogs
import com.ralsavo.sd3prj.security.view.WebViewActivity

class FinishActivityCallback(private val activity: WebViewActivity) : AppDialogs.DialogAction {
    override fun onResult(vararg args: Any?) {
        activity.finish()
    }
}
