/*
 * Shows the apps for one permission group, with a risk level and four category markers per app;
 * tapping a row opens that app's system settings page. The group index and the lists travel in the
 * fragment arguments. The view binding exists only between onCreateView and onDestroyView. Each
 * onResume shows the progress bar, runs PermissionDataLoader with this fragment on the IO
 * dispatcher, then hides the bar again on the main thread.
 */
package app.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewPermissionDetailBinding
import com.ralsavo.sd3prj.premium.databinding.ViewPermissionDetailItemBinding
import logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PermissionDetailFragment() : AppFragment() {

    /**
     * The group and the lists travel in the arguments, which the system keeps when it recreates
     * the fragment through the empty constructor.
     */
    constructor(index: Int, permissionsByGroup: HashMap<Int, ArrayList<String>>) : this() {
        arguments = Bundle().apply {
            putInt("index", index)
            putSerializable("permissionsByGroup", permissionsByGroup)
        }
    }

    /**
     * Read from the arguments on each access, so requireArguments throws if the fragment has no
     * arguments.
     */
    val index: Int get() = requireArguments().getInt("index")
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    val permissionsByGroup: HashMap<Int, ArrayList<String>>
        get() = requireArguments().getSerializable("permissionsByGroup") as HashMap<Int, ArrayList<String>>

    companion object {
        // Index 0 selects the first entry of the titles array in onViewCreated.
        const val defaultIndex = 0
    }

    /**
     * Severity runs from 1 to 4, low to high. Any other value is drawn and labelled as low.
     */
    data class PermissionData(
            val packageName: String,
            val name: String,
            val icon: Drawable,
            val isLocation: Boolean,
            val isAccount: Boolean,
            val isMessage: Boolean,
            val isContacts: Boolean,
            val severity: Int)

    interface PermissionItemListener {
        fun onItemClick(view: ViewPermissionDetailItemBinding, index: Int, item: PermissionData)
    }

    private var _binding: ViewPermissionDetailBinding? = null
    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView.
     */
    val binding get() = _binding!!
    internal lateinit var contentAdapter: PermissionAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = ViewPermissionDetailBinding.bind(inflater.inflate(R.layout.view_permission_detail, container, false))
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the reference is dropped here to release the old
        // view hierarchy.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // The job is tied to the view lifecycle, so it is cancelled when the view is destroyed.
        // Because it runs on every resume, the data is reloaded each time the fragment comes back
        // to the foreground.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            showProgress(true)
            withContext(Dispatchers.IO) { PermissionDataLoader(this@PermissionDetailFragment).load() }
            showProgress(false)
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the bar while the fragment is paused, even if the load is still running.
        showProgress(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titles = arrayOf(
            R.string.privacymanager_permissiondetector_permission_tracklocation_title,
            R.string.privacymanager_permissiondetector_permission_accessaccount_title,
            R.string.privacymanager_permissiondetector_permission_accessmessage_title,
            R.string.privacymanager_permissiondetector_permission_accesscontacts_title)

        // The titles array has four entries, so an index outside 0..3 throws here.
        binding.tvTitle.setText(titles[index])

        // initialize RecyclerViewAdapter for content list
        this.contentAdapter = PermissionAdapter(object : PermissionItemListener {
            override fun onItemClick(view: ViewPermissionDetailItemBinding, index: Int, item: PermissionData) {
                Logger.log("[$index][$item]")
                // The settings screen takes the app as a "package:<name>" URI.
                val packageURI = Uri.parse("package:" + item.packageName)
                val uninstallIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                startActivity(uninstallIntent)
            }
        })
        binding.recyclerView.adapter = this.contentAdapter;
    }

    fun showProgress(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    internal inner class PermissionAdapter(val listener: PermissionItemListener) : RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder>() {

        /**
         * Rows are read straight from this list, so RecyclerView needs a notify call after the
         * list changes before it redraws.
         */
        val permissionDataList = ArrayList<PermissionData>()

        inner class PermissionViewHolder(val binding: ViewPermissionDetailItemBinding) : RecyclerView.ViewHolder(binding.root) {
            init {
                binding.root.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The holder reports NO_POSITION (-1) while it is detached or its position
                        // is pending. Without this check, the lookup below would fail.
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return
                        }
                        listener.onItemClick(binding, adapterPosition, permissionDataList[adapterPosition])
                    }
                })
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionViewHolder {
            // requireContext belongs to the enclosing fragment. It is reachable here because this
            // is an inner class.
            return PermissionViewHolder(ViewPermissionDetailItemBinding.inflate(LayoutInflater.from(requireContext()), parent, false))
        }

        override fun onBindViewHolder(holder: PermissionViewHolder, position: Int) {
            val item = permissionDataList[position]
            // For example, severity 3 gives ic_severity_medium, and 0 or 5 falls back to
            // ic_severity_low.
            holder.binding.ivSeverity.setImageResource(
                when(item.severity){
                    1-> {R.drawable.ic_severity_low}
                    2-> {R.drawable.ic_serverity_normal}
                    3-> {R.drawable.ic_severity_medium}
                    4-> {R.drawable.ic_severity_high}
                    else -> {R.drawable.ic_severity_low}
                }
            )

            holder.binding.ivIcon.setImageDrawable(item.icon)
            holder.binding.tvTitle.setText(item.name)
            // The label is the "risk" string, a space, then the level. For example, severity 4
            // gives the risk string followed by the high string.
            holder.binding.tvSeverity.setText(getString(R.string.privacymanager_permissiondetector_risk)+" "+
            getString(when(item.severity){
                1-> {R.string.privacymanager_permissiondetector_risk_low}
                2-> {R.string.privacymanager_permissiondetector_risk_normal}
                3-> {R.string.privacymanager_permissiondetector_risk_medium}
                4-> {R.string.privacymanager_permissiondetector_risk_high}
                else -> {R.string.privacymanager_permissiondetector_risk_low}
            }))
            // A category that applies is shown fully opaque; one that does not is dimmed to 40%
            // opacity.
            holder.binding.ivLocation.alpha = if (item.isLocation) 1f else .4f
            holder.binding.ivAccount.alpha = if (item.isAccount) 1f else .4f
            holder.binding.ivMessage.alpha = if (item.isMessage) 1f else .4f
            holder.binding.ivContacts.alpha = if (item.isContacts) 1f else .4f
        }

        override fun getItemCount(): Int {
            return permissionDataList.size
        }
    }
}
