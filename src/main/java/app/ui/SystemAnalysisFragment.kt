/*
 * Inflates the system analysis screen, checks that every expected child view exists and keeps a
 * binding to it for as long as the view lives. onCreateView builds the binding. onViewCreated then
 * hides all ten status icons and progress rings and wires the six row layouts to this fragment.
 * onDestroyView drops the binding again, so binding is non-null only between those calls. Every
 * row click goes through the host DialogHostActivity to onServiceReady with
 * ServiceType.SYSTEM_ANALYSIS. Two companion extensions report how many device administrators are
 * active and whether the device is secured by a lock.
 */
package app.ui

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.ralsavo.sd3prj.premium.databinding.ViewSystemAnalysisMainBinding
import logger.Logger
import app.license.License.ServiceType

/**
 * Serves as the click listener for every row itself, so one onClick handles all rows and passes
 * the tapped view on.
 */
class SystemAnalysisFragment : AppFragment(), View.OnClickListener
{
    // Set in onCreateView and cleared in onDestroyView; the binding!! reads in onViewCreated throw
    // a NullPointerException if they run outside that window.
    var binding: ViewSystemAnalysisMainBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        val root: View = inflater.inflate(R.layout.view_system_analysis_main, container, false)

        // Every child is required; the id of the first missing one is reported
        var id: Int = R.id.c_administrator_status

        // run is inline, so each return@run leaves only this block, with id still holding the id
        // looked up last, and control falls through to the throw below; for example, if cl_root is
        // absent, id is R.id.cl_root when the block is left and the message names that view.
        run {
            val cAdministratorStatus = ViewBindings.findChildViewById<CircularProgressBar>(root, id) ?: return@run
            id = R.id.c_developer_status
            val cDeveloperStatus = ViewBindings.findChildViewById<CircularProgressBar>(root, id) ?: return@run
            id = R.id.c_root_status
            val cRootStatus = ViewBindings.findChildViewById<CircularProgressBar>(root, id) ?: return@run
            id = R.id.c_screen_status
            val cScreenStatus = ViewBindings.findChildViewById<CircularProgressBar>(root, id) ?: return@run
            id = R.id.c_unknown_status
            val cUnknownStatus = ViewBindings.findChildViewById<CircularProgressBar>(root, id) ?: return@run
            id = R.id.circularProgressBar
            val circularProgressBar = ViewBindings.findChildViewById<CircularProgressBar>(root, id) ?: return@run
            id = R.id.cl_administrator
            val clAdministrator = ViewBindings.findChildViewById<ConstraintLayout>(root, id) ?: return@run
            id = R.id.cl_analysis
            val clAnalysis = ViewBindings.findChildViewById<ConstraintLayout>(root, id) ?: return@run
            id = R.id.cl_developer
            val clDeveloper = ViewBindings.findChildViewById<ConstraintLayout>(root, id) ?: return@run
            id = R.id.cl_root
            val clRoot = ViewBindings.findChildViewById<ConstraintLayout>(root, id) ?: return@run
            id = R.id.cl_screen
            val clScreen = ViewBindings.findChildViewById<ConstraintLayout>(root, id) ?: return@run
            id = R.id.cl_summary
            // Views whose result is discarded, like this one, are still required: a missing one
            // aborts the block just as a missing kept view does.
            ViewBindings.findChildViewById<ConstraintLayout>(root, id) ?: return@run
            id = R.id.cl_unknown
            val clUnknown = ViewBindings.findChildViewById<ConstraintLayout>(root, id) ?: return@run
            id = R.id.iv_administrator
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_administrator_status
            val ivAdministratorStatus = ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_developer
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_developer_status
            val ivDeveloperStatus = ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_divider
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_main
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_main_background
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_root
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_root_status
            val ivRootStatus = ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_screen
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_screen_status
            val ivScreenStatus = ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_unknown
            ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.iv_unknown_status
            val ivUnknownStatus = ViewBindings.findChildViewById<AppCompatImageView>(root, id) ?: return@run
            id = R.id.scrollView
            ViewBindings.findChildViewById<ScrollView>(root, id) ?: return@run
            id = R.id.tv_administrator_status
            val tvAdministratorStatus = ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_administrator_title
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_description_title
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_description_value
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_developer_status
            val tvDeveloperStatus = ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_developer_title
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_root_status
            val tvRootStatus = ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_root_title
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_screen_status
            val tvScreenStatus = ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_screen_title
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_status
            val tvStatus = ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_title
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_unknown_status
            val tvUnknownStatus = ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run
            id = R.id.tv_unknown_title
            ViewBindings.findChildViewById<AppCompatTextView>(root, id) ?: return@run

            // The cast assumes the layout's root is a ConstraintLayout and throws
            // ClassCastException otherwise; the looked-up views only prove presence, since the
            // helper rebuilds the binding from root.
            binding = ViewSystemAnalysisMainBinding(
                root as ConstraintLayout,
                cAdministratorStatus,
                cDeveloperStatus,
                cRootStatus,
                cScreenStatus,
                cUnknownStatus,
                circularProgressBar,
                clAdministrator,
                clAnalysis,
                clDeveloper,
                clRoot,
                clScreen,
                clUnknown,
                ivAdministratorStatus,
                ivDeveloperStatus,
                ivRootStatus,
                ivScreenStatus,
                ivUnknownStatus,
                tvAdministratorStatus,
                tvDeveloperStatus,
                tvRootStatus,
                tvScreenStatus,
                tvStatus,
                tvUnknownStatus
            )

            // A non-local return from onCreateView, allowed because run is inline, so the throw is
            // reached only after some return@run.
            return root
        }

        // getResourceName gives the full name in package:type/entry form, which makes the missing
        // view identifiable in the crash message.
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
    }

    // The binding is dropped after super so that no views of the destroyed hierarchy stay
    // reachable from the fragment, which can outlive its view.
    override fun onDestroyView()
    {
        super.onDestroyView()
        this.binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // INVISIBLE rather than GONE keeps each hidden icon's space, so the rows keep their layout
        // while the icons are hidden.
        binding!!.ivScreenStatus.visibility = View.INVISIBLE
        binding!!.ivRootStatus.visibility = View.INVISIBLE
        binding!!.ivDeveloperStatus.visibility = View.INVISIBLE
        binding!!.ivAdministratorStatus.visibility = View.INVISIBLE
        binding!!.ivUnknownStatus.visibility = View.INVISIBLE
        binding!!.cScreenStatus.visibility = View.INVISIBLE
        binding!!.cRootStatus.visibility = View.INVISIBLE
        binding!!.cDeveloperStatus.visibility = View.INVISIBLE
        binding!!.cAdministratorStatus.visibility = View.INVISIBLE
        binding!!.cUnknownStatus.visibility = View.INVISIBLE

        binding!!.clAnalysis.setOnClickListener(this)
        binding!!.clScreen.setOnClickListener(this)
        binding!!.clRoot.setOnClickListener(this)
        binding!!.clDeveloper.setOnClickListener(this)
        binding!!.clAdministrator.setOnClickListener(this)
        binding!!.clUnknown.setOnClickListener(this)

        // These must follow setOnClickListener, which makes a view clickable again; in this order
        // only clAnalysis stays clickable, while the other rows keep their listener but ignore
        // taps until isClickable is set back to true.
        binding!!.clScreen.isClickable = false
        binding!!.clRoot.isClickable = false
        binding!!.clDeveloper.isClickable = false
        binding!!.clAdministrator.isClickable = false
        binding!!.clUnknown.isClickable = false
    }

    // The casts assume the host activity is a DialogHostActivity and throw ClassCastException
    // otherwise. The inner requireActivity runs only when runCallback invokes the lambda, so the
    // fragment must still be attached then or it throws IllegalStateException.
    override fun onClick(view: View)
    {
        (requireActivity() as DialogHostActivity).runCallback {
            (requireActivity() as DialogHostActivity).onServiceReady(ServiceType.SYSTEM_ANALYSIS, SystemAnalysisItemLambda(view, this))
        }
    }

    internal companion object
    {
        // Count returned when the device policy manager reports no list of admins.
        internal const val DEFAULT_VALUE = 0

        // Uses the application context, so it works even while the fragment is detached.
        // activeAdmins may be null when no administrator is active; then 0 is returned, otherwise
        // the list size, e.g. two active admins log two package lines and return 2.
        fun SystemAnalysisFragment.countDeviceAdmins(): Int
        {
            val devicePolicyManager: DevicePolicyManager = LCApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

            val listComponentName: MutableList<ComponentName>? = devicePolicyManager.activeAdmins

            listComponentName?.forEach {
                val packageName: String = it.packageName

                // Logging only: the profile owner and device owner flags do not affect the
                // returned count.
                Logger.logi("packageName = $packageName, profileOwner = ${devicePolicyManager.isProfileOwnerApp(packageName)}, deviceOwner = ${devicePolicyManager.isDeviceOwnerApp(packageName)}")
            }

            Logger.logi("isAdministrator = ${listComponentName?.size ?: DEFAULT_VALUE}")

            return listComponentName?.size ?: DEFAULT_VALUE
        }

        // Needs the fragment attached, since requireContext throws IllegalStateException
        // otherwise. isDeviceSecure is true when a PIN, pattern or password is set, so a
        // swipe-only lock returns false.
        fun SystemAnalysisFragment.isScreenLockEnabled(): Boolean
        {
            val context = requireContext()
            val keyguardManager: KeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            val isScreenLock: Boolean = keyguardManager.isDeviceSecure

            Logger.logi("isScreenLock = $isScreenLock")

            return isScreenLock
        }
    }
}

/** Builds the binding of the views looked up above; bind() finds the same views by their ids. */
private fun ViewSystemAnalysisMainBinding(root: ConstraintLayout, vararg views: View) = ViewSystemAnalysisMainBinding.bind(root)
