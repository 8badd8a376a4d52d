/*
 * Runs the startup checks for FirstActivity in a fixed order and stops at the first one that
 * fails. run() compares the stored and current version strings, then reads the privacy-policy
 * flag; a failure of either ends quietly, with the activity's UI left to the user. The SCS token
 * and licence checks run on the IO dispatcher, followed by the activity's signature check. If any
 * of these three fails, a retry/close dialog is shown, and InitRetryCallback either proceeds or
 * finishes the activity. The private helpers at the end map the collaborators and binding views to
 * the names run() uses.
 */
package app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.LayoutInflater
import android.view.View
import util.Analytics
import app.dialog.AppDialogs
import app.dialog.SafeBrowsingClickListener
import app.license.License
import logger.Logger
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewFirstBinding
import com.ralsavo.sd3prj.premium.databinding.DialogReleaseNoteBinding
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitSequenceCoroutine(private val activity: FirstActivity) {

    suspend fun run() {
        // The do/while(false) lets break@initChecks skip the success return and reach the shared
        // failure dialog, while a plain return ends the method without one.
        initChecks@do {
            if(!diffVersion()) {
                Logger.log("diffVersion() = false")
                return
            }
            if(!checkPolicy(activity.binding)) {
                Logger.log("checkPolicy() = false")
                return
            }
            // The token check runs on Dispatchers.IO, and run() suspends until it returns.
            val hasSCSToken = withContext(Dispatchers.IO) {
                checkSCSToken()
            }
            if(!hasSCSToken)
                Logger.log("checkSCSToken() = false")
            if(!hasSCSToken)
                break@initChecks
            val scctToken = withContext(Dispatchers.IO) {
                SccTokenCoroutine(activity)
            }
            if(!scctToken)
                Logger.log("checkLicense() = false")
            if(!scctToken)
                break@initChecks
            if(!activity.checkSignature()) {
                Logger.log("checkSignature() = false")
                break@initChecks
            }
            // Settings are checked only after every earlier step has passed, and the notification
            // permission is checked afterwards on the caller's context.
            withContext(Dispatchers.IO) {
                checkSettings(activity)
            }
            activity.checkNotificationPermission()
            return
        } while (false)

        // Only reached through a break, so only when the token, licence or signature check has
        // failed.
        AppDialogs.showConfirmDialog(
            activity,
            activity.getString(R.string.app_issue_server),
            activity.getString(R.string.general_retry),
            activity.getString(R.string.general_close),
            InitRetryCallback(activity)
        )
    }

    /**
     * The current version is stored before the comparison takes effect, so a changed version is
     * handled on one launch only. With a stored "v5.0.0", credentials and the licence are reset;
     * if notes are available, the method returns false. A null or empty stored value, as on a
     * first run, returns true.
     */
    private fun diffVersion(): Boolean {
        val preVersion =  Analytics.getPref(null, "SpfsPreVersion", "SpfsCategory") as String?
        val curVersion = "v5.1.0"
        Logger.log("Dif version: Pre = $preVersion, Cur = $curVersion")
        Analytics.setPref(curVersion, "SpfsPreVersion", "SpfsCategory")
        if(!preVersion.isNullOrEmpty() && preVersion != curVersion) {
            CredentialSCS.delInstance()
            License.reset()
            // A holder that is null or not ready, or an empty notes list, lets startup continue
            // even though the reset has already happened.
            val notes = activity.firestoreHolder?.run {
                if (!isReady) null else releaseNotes
            } ?: return true
            if(notes.size == 0) return true
            val callback = DialogActionHandler.RetryReleaseNote(activity)
            val adapter = AppDialogs.ReleaseNoteAdapter(activity)
            adapter.notes.addAll(notes)
            val binding = DialogReleaseNoteBinding.inflate(LayoutInflater.from(activity))
            binding.recyclerView.adapter = adapter
            // Close a dialog that is still open before showing the release notes
            if (AppDialogs.currentDialog?.isShowing == true) {
                AppDialogs.currentDialog?.dismiss()
            }
            AppDialogs.currentDialog = null
            val builder = MaterialAlertDialogBuilder(activity)
            builder.setView(binding.root)
            // Pressing OK goes through FirstActivityCallback wrapped in SafeBrowsingClickListener,
            // and the dialog cannot be cancelled any other way.
            builder.setPositiveButton(R.string.general_ok, SafeBrowsingClickListener(callback, 3))
            builder.setCancelable(false)
            val dialog = builder.create()
            AppDialogs.currentDialog = dialog
            dialog.show()
            return false
        }
        return true
    }

    /**
     * Reads the flag with a default of false, so an unset flag blocks startup. When the flag is
     * false, binding must be non-null or !! throws.
     */
    private fun checkPolicy(binding: ViewFirstBinding?): Boolean {
        val isPp = Analytics.getPref(false, "SpfsPrivacyPolicy", "SpfsCategory") as Boolean
        if(!isPp) {
            binding!!.run {
                titleText.visibility = View.GONE
                subtitleText.visibility = View.VISIBLE
                agreeButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        }
        return isPp
    }

    /**
     * A first result equal to BUTTON_POSITIVE proceeds, and any other value finishes the activity.
     * An empty result array throws.
     */
    class InitRetryCallback(private val activity: FirstActivity): AppDialogs.DialogAction {
        override fun onResult(vararg result: Any?) {
            if(result[0] == BUTTON_POSITIVE) {
                activity.proceedToNext()
            }
            else {
                activity.finish()
            }
        }
    }

}

// The startup steps by the names this file uses: the SCS ticket, the licence, the settings and
// services
private suspend fun checkSCSToken() = ScsTokenChecker().check()

private suspend fun SccTokenCoroutine(activity: FirstActivity) = FirstActivityLicenseCheck(activity).check()

private fun checkSettings(activity: FirstActivity) = FirstActivityCheckSettings(activity).checkSettings()

private fun Analytics.getPref(default: Any?, key: String, category: String) = get(default, key, category)

private fun Analytics.setPref(value: Any?, key: String, category: String) = put(value, key, category)

private fun License.Companion.reset() = clear()

// view_first's views by the names of the policy step
private val ViewFirstBinding.titleText get() = tvVersion
private val ViewFirstBinding.subtitleText get() = tvDesc
private val ViewFirstBinding.agreeButton get() = tvAgree
private val ViewFirstBinding.progressBar get() = pbUpdate

// The release notes' OK goes on with startup
private object DialogActionHandler {
    /**
     * Each call builds a new FirstActivityCallback for the given activity.
     */
    fun RetryReleaseNote(activity: FirstActivity) = FirstActivityCallback(activity)
}
