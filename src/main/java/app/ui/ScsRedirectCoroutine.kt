/*
 * Passes the token to APIService.getSCS2Token and finishes the WebViewActivity afterwards in every
 * branch. When the call returns true, an activity started from FirstActivity opens
 * MainPremiumActivity before finishing, while any other caller gets RESULT_OK; when it returns
 * false, no result is set.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.ralsavo.sd3prj.security.view.WebViewActivity

internal suspend fun scsRedirectCoroutine(token: String, activity: WebViewActivity)
{
    val signedIn: Boolean = APIService.getSCS2Token(token)

    if (signedIn)
    {
        if (activity.callerClassName == FirstActivity::class.java.name)
        {
            activity.startActivity(Intent(activity, MainPremiumActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            })

            activity.finish()
        }
        else
        {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
    else
    {
        activity.finish()
    }
}
