/*
 * Screen for the SMS guard, which shows a threat count and switches the guard on. On each resume
 * the count is loaded off the main thread, and the summary row can be tapped only when the count
 * is above zero. Clicks on the summary row and on the enable button go to the host activity,
 * wrapped in an SmsGuardClickAction. Turning the guard on needs the accessibility service: when it
 * is off, the user is sent to accessibility settings, and intentLauncher finishes the same steps
 * on return. startGuard then requests RECEIVE_SMS if it is missing and starts SmsService.
 */
package app.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import util.Analytics
import com.ralsavo.sd3prj.premium.databinding.ViewSmsGuardMainBinding
import app.dialog.AppDialogs
import app.dialog.AppDialogs.DialogAction
import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ralsavo.sd3prj.security.service.SmsService

/**
 * Implements OnClickListener itself, so the summary row and the enable button share one handler,
 * onClick.
 */
class SmsGuardMainFragment :
    AppFragment(),
    View.OnClickListener {
    /**
     * Set in onCreateView and cleared in onDestroyView. onResume, onViewCreated and
     * enableAccessibilityIfNeeded reach it with !! and so must run while the view exists.
     * intentLauncher's callback uses safe calls and skips the label update when it is null.
     */
    var binding: ViewSmsGuardMainBinding? = null
    /**
     * Assigned in init because registerForActivityResult has to be called while the fragment is
     * being constructed; the empty callback ignores the RECEIVE_SMS answer.
     */
    private val smsPermissionLauncher: ActivityResultLauncher<String>

    init {
        // The SMS permission is asked for when the guard is turned on; the other launcher is
        // never used.
        smsPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    }

    /**
     * Handles the return from accessibility settings by ignoring the result and reading the
     * service state again. If the user left the service off, nothing changes and the button keeps
     * its label.
     */
    private val intentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (DeviceUtils.isAccessibilityServiceEnabled()) {
            binding?.bEnable?.text = getString(R.string.general_disable)
            Analytics.put(true, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory")
            startGuard()
        }
    }

    /**
     * Inflates the layout and looks up each required child by ID, throwing NullPointerException
     * with the resource name of the first one missing, before the binding is built.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_sms_guard_main, container, false)
        val bAction = view.findViewById<AppCompatButton>(R.id.b_enable) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.b_enable))
        val clMain = view.findViewById<ConstraintLayout>(R.id.cl_main) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.cl_main))
        val clTitle = view.findViewById<ConstraintLayout>(R.id.cl_summary) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.cl_summary))
        val ivDivider = view.findViewById<AppCompatImageView>(R.id.iv_divider) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.iv_divider))
        val ivMain = view.findViewById<AppCompatImageView>(R.id.iv_main) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.iv_main))
        val ivMainBackground = view.findViewById<AppCompatImageView>(R.id.iv_main_background) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.iv_main_background))
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.progress_bar))
        val scrollview = view.findViewById<ScrollView>(R.id.scrollView) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.scrollView))
        val tvDescriptionTitle = view.findViewById<AppCompatTextView>(R.id.tv_description_title) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_description_title))
        val tvDescriptionValue = view.findViewById<AppCompatTextView>(R.id.tv_description_value) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_description_value))
        val tvDetails = view.findViewById<AppCompatTextView>(R.id.tv_details) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_details))
        val tvThreatTitle = view.findViewById<AppCompatTextView>(R.id.tv_threat_title) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_threat_title))
        val tvThreatValue = view.findViewById<AppCompatTextView>(R.id.tv_threat_value) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_threat_value))
        val tvTitle = view.findViewById<AppCompatTextView>(R.id.tv_title) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_title))
        // The layout root must be a ConstraintLayout; any other type throws ClassCastException
        // here.
        val root = view as ConstraintLayout
        binding = ViewSmsGuardMainBinding.bind(root)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Reloads the threat count on every resume, so coming back from another screen refreshes it.
     * The coroutine runs in the view lifecycle scope and is cancelled when the view is destroyed.
     */
    override fun onResume() {
        super.onResume()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            binding!!.progressBar.visibility = View.VISIBLE
            // The loader runs on the IO dispatcher while the progress bar shows, and the updates
            // below run back on the main thread.
            val count = withContext(Dispatchers.IO) {
                SmsGuardCountLoader()
                    .count()
            }
            binding!!.tvThreatValue.text = count.toString()
            // onResume runs after onViewCreated, so this overrides the clickable flag that
            // setOnClickListener turned on. With a count of 0, summary taps are not delivered;
            // with 3, they reach onClick.
            binding!!.clSummary.isClickable = (count > 0)
            // The label offers the opposite of the stored state: Disable when the guard is on,
            // Enable when it is off.
            binding!!.bEnable.text = getString(if (DeviceUtils.isSafeBrowsingSmsGuardEnabled()) R.string.general_disable else R.string.general_enable)
            binding!!.progressBar.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The two strings are joined with no separator, so any spacing must be inside the
        // resources.
        val text = "${getString(R.string.app_permission_accessibility_desc)}${getString(R.string.safebrowsing_smsguard_main_description)}"
        binding!!.tvDescriptionValue.text = text
        binding!!.clSummary.setOnClickListener(this)
        binding!!.bEnable.setOnClickListener(this)
    }

    /**
     * If the accessibility service is already on, the guard starts at once. Otherwise a dialog
     * asks the user to turn it on, and intentLauncher repeats these same steps once settings
     * closes.
     */
    fun enableAccessibilityIfNeeded() {
        if (DeviceUtils.isAccessibilityServiceEnabled()) {
            binding!!.bEnable.text = getString(R.string.general_disable)
            Analytics.put(true, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory")
            startGuard()
            return
        }
        AppDialogs.showMessageResDialog(
            requireActivity(),
            R.string.app_permission_accessibility_desc,
            true,
            object : DialogAction {
                override fun onResult(vararg args: Any?) {
                    // Expects the pressed button as the first argument. Only the positive button
                    // opens settings; any other answer leaves the guard off.
                    if (args[0] == DialogInterface.BUTTON_POSITIVE) {
                        intentLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

                        // The toast names the app and appears as the settings screen opens.
                        val message: String = getString(R.string.general_enable_feature, getString(R.string.app_name))
                        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

    /**
     * Turns the guard on once its setting is stored: the SMS permission if it is missing, and the
     * service whose receiver checks incoming messages.
     */
    private fun startGuard() {
        // The permission request is asynchronous and its callback is empty, so the service below
        // starts without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            smsPermissionLauncher.launch(Manifest.permission.RECEIVE_SMS)
        }
        // Both enable paths call startGuard, so this start request can reach a service that is
        // already running.
        requireActivity().startService(Intent(requireContext(), SmsService::class.java))
    }

    /**
     * Both registered views come here. The host must be a DialogHostActivity or the cast throws,
     * and the clicked view is passed along inside SmsGuardClickAction.
     */
    override fun onClick(clickedView: View) {
        (requireActivity() as DialogHostActivity).runCallback(SmsGuardClickAction(clickedView, this))
    }
}
