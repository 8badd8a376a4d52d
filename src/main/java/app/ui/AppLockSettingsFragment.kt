/*
 * Shows a list of apps with their lock state, plus a switch whose row appears only when the device
 * has a front-facing camera. onCreateView inflates the layout and checks that each required view
 * exists, throwing with the view's resource name if one is missing, before it builds the binding.
 * onViewCreated attaches the adapter and the switch listener and checks the cameras. onResume
 * reloads the switch from Analytics and runs AppListLoader off the main thread while the progress
 * bar shows. The nullable binding is cleared in onDestroyView, so every `!!` access holds only
 * between onCreateView and onDestroyView.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.callback.ForwardingCallback
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockSettingsItemBinding
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockSettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Analytics

class AppLockSettingsFragment : AppFragment() {
    companion object {
        /**
         * Passed as the last argument to both row click listeners.
         */
        private const val NONE = 0
    }

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentAdapter: AppListAdapter
    /**
     * Non-null only while the view exists; onDestroyView sets it back to null.
     */
    var binding: ViewAppLockSettingsBinding? = null
    /**
     * Registered in the field initializer because registerForActivityResult must be called before
     * the fragment is created; results go to ForwardingCallback with code 7.
     */
    @JvmField
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ForwardingCallback(7, this))
    /**
     * Activity results go to ForwardingCallback with code 10, so the callback can tell them apart
     * from the permission results.
     */
    val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ForwardingCallback(10, this))

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment host adds the returned view itself.
        val view = inflater.inflate(R.layout.view_app_lock_settings, container, false)
        val clCamera = view.findViewById<ConstraintLayout>(R.id.cl_camera)
            ?: throw missingView(view, R.id.cl_camera)
        val ivDivider = view.findViewById<AppCompatImageView>(R.id.iv_divider)
            ?: throw missingView(view, R.id.iv_divider)
        val ivDivider2 = view.findViewById<AppCompatImageView>(R.id.iv_divider2)
            ?: throw missingView(view, R.id.iv_divider2)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
            ?: throw missingView(view, R.id.progress_bar)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
            ?: throw missingView(view, R.id.recycler_view)
        val scPicture = view.findViewById<SwitchCompat>(R.id.sc_picture)
            ?: throw missingView(view, R.id.sc_picture)
        val tvPicture = view.findViewById<AppCompatTextView>(R.id.tv_picture)
            ?: throw missingView(view, R.id.tv_picture)
        val tvTitle = view.findViewById<AppCompatTextView>(R.id.tv_title)
            ?: throw missingView(view, R.id.tv_title)
        // The lookups above serve only to fail early with a named resource; the binding is built
        // by bind() on the root.
        binding = ViewAppLockSettingsBinding(
            view as ConstraintLayout,
            clCamera,
            ivDivider,
            ivDivider2,
            progressBar,
            recyclerView, scPicture,
            tvPicture, tvTitle
        )
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // The listener set in onViewCreated is already attached, so this assignment notifies it
        // whenever the stored value differs from the current state; the cast throws if the stored
        // value is not a Boolean.
        binding!!.scPicture.isChecked = Analytics.get(false, "PrivacyManagerAppLockPicture",
            "PrivacyManagerCategory") as Boolean
        // The view lifecycle scope cancels this when the view is destroyed, so the hide step after
        // withContext is skipped rather than touching a cleared binding.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            setProgressVisible(true)
            withContext(Dispatchers.IO) {
                AppListLoader(this@AppLockSettingsFragment).run()
            }
            setProgressVisible(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        contentAdapter = AppListAdapter()
        binding!!.recyclerView.adapter = contentAdapter
        binding!!.scPicture.setOnCheckedChangeListener(
            CameraPermissionToggleListener(this)
        )
        val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The camera option is only shown when a front-facing camera exists
        var isFrontFacingFound = false
        // Stops at the first front lens; with no cameras or no front lens the flag stays false and
        // the row is hidden.
        for (cameraId in manager.cameraIdList) {
            // LENS_FACING may be absent, which is why the null check comes first.
            val facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING)
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                isFrontFacingFound = true
                break
            }
        }
        binding!!.clCamera.visibility = if (isFrontFacingFound) View.VISIBLE else View.GONE
    }

    /**
     * Precondition: binding is non-null, so call this only while the view exists.
     */
    fun setProgressVisible(visible: Boolean) {
        binding!!.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * For a missing cl_camera the message ends with the full resource name, in the form
     * package:id/cl_camera.
     */
    private fun missingView(view: View, id: Int): NullPointerException =
        NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

    /** The bindings from the views found above: bind() finds them again by id. */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAppLockSettingsBinding(root: ConstraintLayout, vararg views: View) = ViewAppLockSettingsBinding.bind(root)

    /**
     * Same pattern as the screen binding, used for each list row.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAppLockSettingsItemBinding(root: ConstraintLayout, vararg views: View) = ViewAppLockSettingsItemBinding.bind(root)

    /**
     * isLock is mutable so a row's state can change in place; onBindViewHolder reads it to choose
     * the icons.
     */
    data class AppInfo(
        @JvmField
        val packageName: String, val name: String, val icon: Drawable, var isLock: Boolean
    )

    /**
     * Inner so that it can use the fragment's requireContext and missingView.
     */
    inner class AppListAdapter : RecyclerView.Adapter<AppListAdapter.AppLockViewHolder>() {
        // getItemCount and onBindViewHolder read this list by position, so anyone who changes it
        // must notify the adapter.
        val applicationDataList = ArrayList<AppInfo>()
        override fun getItemCount(): Int {
            return applicationDataList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppLockViewHolder {
            // Uses the fragment's context, so it throws if the fragment is detached when a row is
            // created.
            val convertView = LayoutInflater.from(requireContext())
                .inflate(R.layout.view_app_lock_settings_item, parent, false)
            val ivLock = convertView.findViewById<AppCompatImageView>(R.id.iv_lock)
                ?: throw missingView(convertView, R.id.iv_lock)
            val ivLogo = convertView.findViewById<AppCompatImageView>(R.id.iv_logo)
                ?: throw missingView(convertView, R.id.iv_logo)
            val ivSchedule = convertView.findViewById<AppCompatImageView>(R.id.iv_schedule)
                ?: throw missingView(convertView, R.id.iv_schedule)
            val tvTitle = convertView.findViewById<AppCompatTextView>(R.id.tv_title)
                ?: throw missingView(convertView, R.id.tv_title)
            return AppLockViewHolder(
                ViewAppLockSettingsItemBinding(
                    convertView as ConstraintLayout,
                    ivLock,
                    ivLogo,
                    ivSchedule,
                    tvTitle
                )
            )
        }

        // A locked app, with isLock true, shows ic_lock and the schedule icon; an unlocked app
        // shows ic_unlock and no schedule icon.
        override fun onBindViewHolder(holder: AppLockViewHolder, position: Int) {
            val target = applicationDataList[position]
            holder.binding.ivLogo.setImageDrawable(target.icon)
            holder.binding.tvTitle.text = target.name
            holder.binding.ivSchedule.visibility = if (target.isLock) View.VISIBLE else View.GONE
            // A new listener is set on every bind, capturing this position's AppInfo so a recycled
            // holder never acts on its previous item.
            holder.binding.ivSchedule.setOnClickListener(
                ItemClickListener(this@AppLockSettingsFragment, target, NONE)
            )
            holder.binding.ivLock.setImageResource(if (target.isLock) R.drawable.ic_lock else R.drawable.ic_unlock)
            // Also gets the holder, so the click handler can reach this row's views.
            holder.binding.ivLock.setOnClickListener(
                ItemViewClickListener(this@AppLockSettingsFragment, target, holder, NONE)
            )
        }

        inner class AppLockViewHolder(val binding: ViewAppLockSettingsItemBinding) :
            RecyclerView.ViewHolder(binding.root)
    }
}
