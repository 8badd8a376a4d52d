/*
 * Handles the rate-app dialog result. On the positive button it opens this package's store listing
 * through the market: scheme, and if starting that throws, through the web store URL, then
 * finishes the activity. Any other result returns without finishing.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.ralsavo.sd3prj.security.view.FirstActivity
import app.dialog.AppDialogs

class RateAppCallback(private val activity: FirstActivity) : AppDialogs.DialogAction {
    override fun onResult(vararg params: Any?) {
        // Only the positive button rates the app
        if (params.firstOrNull() != DialogInterface.BUTTON_POSITIVE) return
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=${activity.packageName}")
                // The activity may finish right after this, so the store opens in its own task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            activity.startActivity(intent)
        } catch (exception: Exception) {
            // Fall back to the web store page when no market app can handle the link
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data =
                    Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            activity.startActivity(intent)
        }
        // Reached only after one of the two intents has started; if the fallback also throws, the
        // exception propagates and the activity stays open.
        activity.finish()
    }
}
