/*
 * Shows the app lock entry screen and routes its clicks and permission checks. On each resume it
 * loads the value from appLockCount() off the main thread, shows it, and makes the summary row
 * clickable only when that value is above zero. Clicks on the settings button or the summary row
 * go to the host DialogHostActivity as an APP_LOCK service request. requestRequiredPermissions
 * checks usage access first and then overlay permission, and opens AppLockSettingsFragment only
 * when both are granted. Results from the system settings screens come back through
 * settingsLauncher into ForwardingCallback.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.callback.ForwardingCallback
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License.ServiceType
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppLockMainFragment : AppFragment(), View.OnClickListener {

    /**
     * Registered as a field initializer so it exists before the fragment is created, which
     * registerForActivityResult requires. Both settings intents share this one launcher, so every
     * result carries PRIVACY_REQUEST_CODE, whichever screen was opened.
     */
    val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback { result ->
            onActivityResult(
                activityResultCode = ActivityResultCode.PRIVACY_REQUEST_CODE,
                result = result
            )
        }
    )
    /**
     * Non-null only from onCreateView until onDestroyView. Every binding!! in this class relies on
     * being called inside that window.
     */
    var binding: ViewAppLockMainBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ViewAppLockMainBinding.inflate(inflater, container, false)
        .also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the destroyed view hierarchy be collected while the fragment
        // itself lives on, for example on the back stack.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // The layout is shown while the count loads on the IO dispatcher and hidden afterwards.
        // The summary row is clickable only when the count is above zero.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            binding!!.layout.visibility = View.VISIBLE
            val count = withContext(context = Dispatchers.IO) { appLockCount() }
            binding!!.descriptionValue.text = count.toString()
            // setOnClickListener in onViewCreated marks both views clickable. onResume runs later,
            // so this line sets the final state for the summary row.
            binding!!.clSummary.isClickable = (count > 0)
            binding!!.layout.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both views share this fragment's onClick, so they trigger the same APP_LOCK request.
        with (binding!!) {
            button.setOnClickListener(this@AppLockMainFragment)
            clSummary.setOnClickListener(this@AppLockMainFragment)
        }
    }

    /**
     * Opens the app lock settings when usage access and overlay permission are granted,
     * otherwise asks the user to grant the missing permission.
     */
    fun requestRequiredPermissions() {
        // A user missing both permissions sees the usage access dialog first. The overlay dialog
        // only appears on a later call, once usage access is granted.
        if (DeviceUtils.hasUsageStatsPermission()) {
            if (DeviceUtils.canDrawOverlays()) {
                replaceFragment(
                    fragment = AppLockSettingsFragment(),
                    addToBackStack = true
                )
            } else {
                AppDialogs.showMessageResDialog(
                    activity = requireActivity(),
                    messageId = R.string.privacymanager_applock_main_warning_overlay,
                    showCancel = true,
                    callback = object : AppDialogs.DialogAction {
                        override fun onResult(vararg results: Any?) {
                            // Only the first result is checked, and only against BUTTON_POSITIVE.
                            // Cancel or any other button does nothing.
                            if (results[DEFAULT_INDEX] == DialogInterface.BUTTON_POSITIVE) {
                                // The package: URI points the overlay settings screen at this
                                // app's own entry.
                                val intent = Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:${requireContext().packageName}")
                                )
                                settingsLauncher.launch(intent)
                                // The toast is shown right after launching the settings screen,
                                // with the app name filled into the message.
                                Toast.makeText(
                                    /* context = */ requireActivity(),
                                    /* text = */
                                    getString(R.string.general_enable_feature, getString(R.string.app_name)),
                                    /* duration = */ Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                )
            }
        } else {
            AppDialogs.showMessageResDialog(
                activity = requireActivity(),
                messageId = R.string.privacymanager_applock_main_warning,
                showCancel = true,
                callback = object : AppDialogs.DialogAction {
                    override fun onResult(vararg results: Any?) {
                        if (results[DEFAULT_INDEX] == DialogInterface.BUTTON_POSITIVE) {
                            // Unlike the overlay intent, this one carries no package URI.
                            settingsLauncher.launch(
                                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                            )
                            Toast.makeText(
                                /* context = */ requireActivity(),
                                /* text = */
                                getString(R.string.general_enable_feature, getString(R.string.app_name)),
                                /* duration = */ Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            )
        }
    }

    /**
     * Both the button and the summary row route here. The click is passed to the host as an APP_LOCK
     * service request.
     */
    override fun onClick(view: View) {
        (requireActivity() as DialogHostActivity).runCallback {
            (requireActivity() as DialogHostActivity).onServiceReady(
                ServiceType.APP_LOCK,
                PermissionLambda(view, this)
            )
        }
    }

    /**
     * Both settings screens report back here; ForwardingCallback kind 9 asks for the permissions
     * again.
     */
    private fun onActivityResult(activityResultCode: Int, result: ActivityResult) =
        ForwardingCallback<ActivityResult>(activityResultCode, this).onActivityResult(result)

    /** The named form the dialogs above use. */
    private fun AppDialogs.showMessageResDialog(
        activity: android.app.Activity, messageId: Int, showCancel: Boolean, callback: AppDialogs.DialogAction
    ) = showMessageResDialog(activity, messageId, showCancel, callback)

    /** The settings button (b_settings). */
    private val ViewAppLockMainBinding.button get() = bSettings

    companion object {
        /**
         * Position in the dialog's results vararg that holds the pressed button.
         */
        const val DEFAULT_INDEX = 0
    }
}
