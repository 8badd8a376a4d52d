package app.ui

import app.dialog.AppDialogs
import com.ralsavo.sd3prj.security.view.FirstActivity

/**
 * Callback that continues the flow of FirstActivity when the dialog is answered.
 */
class FirstActivityCallback(
    private val activity: FirstActivity
) : AppDialogs.DialogAction {
    /**
     * Every answer continues the flow, and the pressed button is ignored.
     */
    override fun onResult(vararg args: Any?) {
        FirstActivity.proceedToNext(activity)
    }
}
