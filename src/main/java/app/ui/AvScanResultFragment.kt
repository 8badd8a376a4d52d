/*
 * Shows the saved antivirus scan results as a list and opens a details dialog for a tapped entry.
 * onResume reads the scan summary stored as JSON under AntivirusScanSummary, parses it with Gson
 * and replaces the adapter's items with its result list. ScanResultAdapter binds each row,
 * checking whether the app or file still exists and hiding the row's arrow icon when it does not.
 * A tap on a row whose arrow is visible builds the dialog from package manager data and the stored
 * list of reported paths. The dialog's Delete/Disable and Report buttons hand off to a
 * DialogActionCallback for that row, and binding must exist before onViewCreated and onResume use
 * it.
 */
package app.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.AvScanService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import app.dialog.ActionClickListener
import app.dialog.AppDialogs
import app.dialog.BillingDialogClickListener
import app.dialog.CallbackClickListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import av.scan.AvScanFile
import av.scan.AvScanResult
import av.scan.AvScanType
import com.ralsavo.sd3prj.premium.databinding.ViewAvScanResultBinding
import com.ralsavo.sd3prj.premium.databinding.ViewAvScanResultItemBinding
import logger.Logger
import util.Analytics

// Reads a stored preference, as util.Analytics.get does.
private fun Analytics.getValue(default: Any?, key: String, category: String) = get(default, key, category)

// Finds a required child view, failing the same way generated view bindings do.
private fun <T : View> View.requireChild(id: Int): T =
    findViewById<T>(id)
        ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

/**
 * Holds the adapter and the view binding; binding is cleared in onDestroyView, so the methods that
 * dereference it must only run while the view exists.
 */
class AvScanResultFragment : AppFragment() {
    // Created in onViewCreated; onResume and DialogActionCallback both read it, so they rely on
    // onViewCreated having run first.
    lateinit var contentAdapter: ScanResultAdapter
    // Non-null only between onCreateView and onDestroyView; every !! use below throws outside that
    // window.
    var binding: ViewAvScanResultBinding? = null

    // Lets the adapter report a tap together with the row's binding, so the handler can check that
    // row's arrow visibility before acting.
    interface OnItemClickListener {
        fun onItemClick(view: ViewAvScanResultItemBinding, position: Int, item: AvScanResult)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the fragment manager adds the returned root to the container
        // itself.
        val view = inflater.inflate(R.layout.view_av_scan_result, container, false)

        // Each lookup throws at once, naming the id, if the layout lacks that view.
        val ivDivider = view.requireChild<AppCompatImageView>(R.id.iv_divider)
        val progressBar = view.requireChild<ProgressBar>(R.id.progress_bar)
        val recyclerView = view.requireChild<RecyclerView>(R.id.recycler_view)
        val tvTitle = view.requireChild<AppCompatTextView>(R.id.tv_title)

        // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
        binding = ViewAvScanResultBinding(
            view as ConstraintLayout,
            ivDivider,
            progressBar,
            recyclerView,
            tvTitle,
            1
        )

        return binding!!.root
    }

    /** The bindings of the views looked up here; bind() finds the same views by their ids. */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAvScanResultBinding(root: ConstraintLayout, vararg parts: Any) = ViewAvScanResultBinding.bind(root)

    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAvScanResultItemBinding(root: ConstraintLayout, vararg views: View) = ViewAvScanResultItemBinding.bind(root)

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view tree, which is destroyed while the fragment object itself may live on.
        binding = null
    }

    override fun onResume() {
        super.onResume()

        // Shown while the stored summary is read and parsed, and hidden again at the end of this
        // method.
        showProgress(true)

        // The cast to String? accepts an absent entry returned as the null default.
        val json = Analytics.getValue(null, "AntivirusScanSummary", "AntivirusCategory") as String?

        if (!json.isNullOrEmpty()) {
            var summary: AvScanService.AvScanSummary? = null
            // Bad JSON is only logged; summary stays null and the list keeps what it showed
            // before.
            try {
                summary = Gson().fromJson(json, AvScanResultType().type)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A missing or empty result list also leaves the current rows untouched, so such a
            // summary does not clear old entries.
            if (summary != null && !summary.avScanResultList.isNullOrEmpty()) {
                // The old count is taken before clearing so the removal notice covers every old
                // row; with 3 old and 5 new items this sends remove(0, 3) and then insert(0, 5).
                val size = contentAdapter.itemCount
                contentAdapter.items.clear()
                contentAdapter.notifyItemRangeRemoved(0, size)
                // The !! holds because the list was just checked as neither null nor empty.
                contentAdapter.items.addAll(summary.avScanResultList!!)
                contentAdapter.notifyItemRangeInserted(0, contentAdapter.itemCount)
            }
        }

        showProgress(false)
    }

    override fun onPause() {
        super.onPause()

        // Hides the progress bar on leaving, whatever set it, including a report request started
        // from the dialog.
        showProgress(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter is built here, once the binding exists, and is attached to the RecyclerView
        // at the end of this method.
        contentAdapter = ScanResultAdapter(object : OnItemClickListener {
            override fun onItemClick(
                view: ViewAvScanResultItemBinding,
                position: Int,
                item: AvScanResult
            ) {
                Logger.debug("[${position}][${item}]")
                // onBindViewHolder hides the arrow for an app that is no longer installed or a
                // file that is gone, so taps on such rows open nothing.
                if (view.ivNext.visibility == View.GONE) {
                    return
                }

                val context = requireActivity()
                val avScanFile = item.avScanFile
                // Keeps the position and item so the dialog buttons act on this row after the
                // dialog is shown.
                val callback = DialogActionCallback(
                    this@AvScanResultFragment,
                    position,
                    item
                )

                // Only one dialog is tracked in AppDialogs.currentDialog; an older one still
                // showing is dismissed and the slot cleared before the new one is built.
                if (AppDialogs.currentDialog?.isShowing == true) {
                    AppDialogs.currentDialog?.dismiss()
                }
                AppDialogs.currentDialog = null

                var title: String
                var version: String?
                var icon: Drawable
                var isSystemApp: Boolean

                // An installed app yields its label, version, system flag and icon; if the package
                // name is not found, the file name, the platform's unknown-name text and a file
                // icon are used and the entry counts as non-system.
                try {
                    val pi = context.packageManager.getPackageInfo(avScanFile.packageName, 0)
                    title = pi.applicationInfo.loadLabel(context.packageManager).toString()
                    version = pi.versionName
                    // A system app later gets a Disable button instead of Delete, and a preinstall
                    // source when no store installer is found.
                    isSystemApp = (pi.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) > 0
                    icon = context.packageManager.getApplicationIcon(avScanFile.packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    title = avScanFile.fileName
                    version = context.getString(android.R.string.unknownName)
                    icon = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_file,
                        null
                    )!!
                    isSystemApp = false
                }

                icon.setBounds(0, 0, 100, 100)

                var source: String?
                var installer: String? = null
                // Only installed apps have an installer; source becomes the installer's label, its
                // package name if that label can't be loaded, or the empty or null installer value
                // itself.
                if (avScanFile.fileType == AvScanFile.FileType.PACKAGE_INFO) {
                    installer = context.packageManager.getInstallerPackageName(avScanFile.packageName)
                    if (!installer.isNullOrEmpty()) {
                        source = try {
                            val ai = context.packageManager.getApplicationInfo(installer, 0)
                            context.packageManager.getApplicationLabel(ai).toString()
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                            installer
                        }
                    } else {
                        source = installer
                    }
                } else {
                    source = null
                }

                // Collects the packages whose activities handle a market search link; an installer
                // among them is treated as an app store.
                val testIntent = Intent(Intent.ACTION_VIEW)
                testIntent.data = Uri.parse("market://search?q=test")
                val packageList = mutableListOf<String>()
                context.packageManager.queryIntentActivities(testIntent, 0).forEach {
                    packageList.add(it.activityInfo.packageName)
                }

                // For example, an app installed by such a package gets the market text with the
                // installer's label; with no installer it gets preinstall if it is a system app
                // and unknown otherwise; every non-app entry gets the download text.
                source = if (avScanFile.fileType == AvScanFile.FileType.PACKAGE_INFO) {
                    if (!installer.isNullOrEmpty() && packageList.contains(installer) && !source.isNullOrEmpty()) {
                        context.getString(
                            R.string.antivirus_scan_result_action_info_source_market,
                            source
                        )
                    } else {
                        context.getString(
                            if (isSystemApp) {
                                R.string.antivirus_scan_result_action_info_source_preinstall
                            } else {
                                R.string.antivirus_scan_result_action_info_source_unknown
                            }
                        )
                    }
                } else {
                    context.getString(R.string.antivirus_scan_result_action_info_source_download)
                }

                val fileNames = mutableListOf<String>()
                // Reported paths are stored in one string, each followed by ';', so splitting
                // "a;b;" gives "a", "b" and a trailing empty entry.
                val value = (Analytics.getValue("", "AntivirusScanReport", "AntivirusCategory") as String)

                if (!value.isNullOrEmpty()) {
                    fileNames.addAll(value.split(";"))
                }

                // Compared with the raw stored path before any decoding below, since that is the
                // form in which reports are saved.
                val reported = fileNames.contains(avScanFile.path)
                var path: String = avScanFile.path
                if (avScanFile.fileType == AvScanFile.FileType.DOCUMENT_FILE) {
                    try {
                        // The path is a whole content URI: its last segment is the document id.
                        val decodePath = URLDecoder.decode(avScanFile.path.substringAfterLast("/"), Charsets.UTF_8.name())
                        // Keeps the part after the first ':' of the decoded id and adds a slash,
                        // so "primary:Download/a.apk" shows as "Download/a.apk/"; with no ':'
                        // indexOf gives -1 and the whole id is kept.
                        path = "${decodePath.substring(decodePath.indexOf(":") + 1)}/"
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }

                // Inflated with a null parent because the dialog supplies its own container.
                val dialogView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_malware_info, null, false)
                // The label views are looked up only so that a layout missing any of them fails
                // here with its id named.
                dialogView.requireChild<View>(R.id.divider)
                val ivLogo = dialogView.requireChild<AppCompatImageView>(R.id.iv_logo)
                dialogView.requireChild<AppCompatTextView>(R.id.tv_package)
                val tvPackageValue = dialogView.requireChild<AppCompatTextView>(R.id.tv_package_value)
                dialogView.requireChild<AppCompatTextView>(R.id.tv_path)
                val tvPathValue = dialogView.requireChild<AppCompatTextView>(R.id.tv_path_value)
                dialogView.requireChild<AppCompatTextView>(R.id.tv_source)
                val tvSourceValue = dialogView.requireChild<AppCompatTextView>(R.id.tv_source_value)
                val tvTitle = dialogView.requireChild<AppCompatTextView>(R.id.tv_title)
                dialogView.requireChild<AppCompatTextView>(R.id.tv_type)
                val tvTypeValue = dialogView.requireChild<AppCompatTextView>(R.id.tv_type_value)
                dialogView.requireChild<AppCompatTextView>(R.id.tv_version)
                val tvVersionValue = dialogView.requireChild<AppCompatTextView>(R.id.tv_version_value)
                // The dialog root must be a ConstraintLayout; it becomes the dialog's custom view.
                val layout = dialogView as ConstraintLayout

                ivLogo.setImageDrawable(icon)
                tvTitle.text = title
                tvPackageValue.text = avScanFile.packageName
                tvVersionValue.text = version
                tvTypeValue.setText(
                    if (avScanFile.fileType == AvScanFile.FileType.PACKAGE_INFO) {
                        R.string.antivirus_scan_result_action_info_type_application
                    } else {
                        R.string.antivirus_scan_result_action_info_type_apk
                    }
                )
                tvSourceValue.text = source
                tvPathValue.run {
                    text = path
                    // Only installed apps get an underlined, coloured path that hands this file to
                    // ActionClickListener when clicked.
                    if (avScanFile.fileType == AvScanFile.FileType.PACKAGE_INFO) {
                        setTextColor(ContextCompat.getColor(context, R.color.text_available))
                        paint.flags = Paint.UNDERLINE_TEXT_FLAG
                        setOnClickListener(ActionClickListener(0, context, avScanFile))
                    }
                }

                // Not cancelable, so the dialog closes only through one of its three buttons; OK
                // has no listener and simply dismisses it.
                val dialog = MaterialAlertDialogBuilder(context)
                    .setView(layout)
                    .setPositiveButton(R.string.general_ok, null)
                    .setNeutralButton(
                        if (isSystemApp) {
                            R.string.general_disable
                        } else {
                            R.string.general_delete
                        },
                        BillingDialogClickListener(0, callback)
                    )
                    .setNegativeButton(
                        R.string.antivirus_scan_result_action_report,
                        CallbackClickListener(callback, 0)
                    )
                    .setCancelable(false)
                    .create()

                // Stored before showing so the next row tap can find and dismiss it.
                AppDialogs.currentDialog = dialog
                dialog.show()

                // The buttons exist only after show(), so Report is disabled here for a path that
                // has already been reported.
                if (reported) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                }
            }
        })

        // Uses the binding created in onCreateView, which runs before this method.
        binding!!.recyclerView.adapter = contentAdapter
    }

    // Throws when no view exists, because binding is then null.
    fun showProgress(progress: Boolean) {
        binding!!.progressBar.visibility = if (progress) View.VISIBLE else View.GONE
    }

    // Inner so it can use the fragment's getString and requireContext; items is replaced only from
    // onResume.
    inner class ScanResultAdapter(val listener: OnItemClickListener) :
        RecyclerView.Adapter<ScanResultAdapter.ResultViewHolder>() {
        val items = arrayListOf<AvScanResult>()

        inner class ResultViewHolder(val binding: ViewAvScanResultItemBinding) :
            RecyclerView.ViewHolder(binding.root) {

            init {
                // The position is read at click time rather than captured at bind time, so a moved
                // row still reports its current item; NO_POSITION during a pending layout change
                // is ignored.
                binding.root.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }

                    listener.onItemClick(binding, adapterPosition, items[adapterPosition])
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val item = items[position]

            holder.binding.tvVirusNameValue.text = item.malwareName

            // PUA and RISKWARE share one title; any type not listed falls back to the generic
            // virus title.
            val type = getString(
                when (item.avScanType) {
                    AvScanType.SPYWARE -> R.string.antivirus_scan_malware_info_spyware_title
                    AvScanType.REMOTE_CONTROL -> R.string.antivirus_scan_malware_info_remote_control_title
                    AvScanType.ADWARE -> R.string.antivirus_scan_malware_info_adware_title
                    AvScanType.WORM -> R.string.antivirus_scan_malware_info_worm_title
                    AvScanType.TROJAN -> R.string.antivirus_scan_malware_info_trojan_title
                    AvScanType.HACK_TOOL -> R.string.antivirus_scan_malware_info_hack_tool_title
                    AvScanType.PUA, AvScanType.RISKWARE -> R.string.antivirus_scan_malware_info_pua_title
                    AvScanType.PORN -> R.string.antivirus_scan_malware_info_porn_title
                    AvScanType.BACKDOOR -> R.string.antivirus_scan_malware_info_backdoor_title
                    AvScanType.EXPLOIT -> R.string.antivirus_scan_malware_info_exploit_title
                    AvScanType.UNSAFE_VERSION -> R.string.antivirus_scan_malware_info_unsafe_title
                    AvScanType.FRAUD -> R.string.antivirus_scan_malware_info_fraud_title
                    AvScanType.SUSPICIOUS -> R.string.antivirus_scan_malware_info_suspicious_title
                    AvScanType.CIQ -> R.string.antivirus_scan_malware_info_ciq_title
                    else -> R.string.antivirus_scan_malware_info_virus_title
                }
            )

            holder.binding.tvVirusTypeValue.text = type

            val scanFile = item.avScanFile
            // Each listed branch sets the icon, the title and the arrow visibility that the click
            // handler reads; the else branch leaves a recycled row's previous values in place.
            when (scanFile.fileType) {
                AvScanFile.FileType.PACKAGE_INFO -> {
                    try {
                        // An app that is no longer installed throws NameNotFoundException and is
                        // shown with the uninstall icon, its package name and no arrow.
                        requireContext().packageManager.getPackageInfo(
                            scanFile.packageName,
                            PackageManager.GET_DISABLED_COMPONENTS
                        )?.run {
                            holder.binding.ivLogo.setImageDrawable(
                                applicationInfo.loadIcon(requireContext().packageManager)
                            )
                            holder.binding.tvTitle.text =
                                applicationInfo.loadLabel(requireContext().packageManager)
                            holder.binding.ivNext.visibility = View.VISIBLE
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        holder.binding.ivLogo.setImageResource(R.drawable.ic_uninstall)
                        holder.binding.tvTitle.text = scanFile.packageName
                        holder.binding.ivNext.visibility = View.GONE
                    }
                }

                AvScanFile.FileType.FILE -> {
                    // The file is checked on disk at every bind, so a file deleted through the
                    // dialog shows the delete icon once DialogActionCallback calls
                    // notifyItemChanged for its row.
                    val exists = File(scanFile.path).exists()
                    holder.binding.ivLogo.setImageResource(
                        if (!exists) {
                            R.drawable.ic_file_delete
                        } else {
                            R.drawable.ic_file
                        }
                    )

                    holder.binding.tvTitle.text = scanFile.fileName
                    holder.binding.ivNext.visibility = if (!exists) View.GONE else View.VISIBLE
                }

                AvScanFile.FileType.DOCUMENT_FILE -> {
                    val uri = Uri.parse(scanFile.path)
                    // The same existence check for a content URI, done through
                    // DocumentUtils.exists; only a true result counts as present.
                    val exists = DocumentUtils.exists(requireContext(), uri)

                    holder.binding.ivLogo.setImageResource(if (exists != true) R.drawable.ic_file_delete else R.drawable.ic_file)
                    holder.binding.tvTitle.text = scanFile.fileName
                    holder.binding.ivNext.visibility = if (exists != true) View.GONE else View.VISIBLE
                }

                else -> {
                    // Nothing to do.
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            // Inflates from the fragment's context; each row root must be a ConstraintLayout for
            // the cast below.
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.view_av_scan_result_item, parent, false)

            val ivLogo = view.requireChild<AppCompatImageView>(R.id.iv_logo)
            val ivNext = view.requireChild<AppCompatImageView>(R.id.iv_next)
            val tvTitle = view.requireChild<AppCompatTextView>(R.id.tv_title)
            val tvVirusNameTitle = view.requireChild<AppCompatTextView>(R.id.tv_virus_name_title)
            val tvVirusNameValue = view.requireChild<AppCompatTextView>(R.id.tv_virus_name_value)
            val tvVirusTypeTitle = view.requireChild<AppCompatTextView>(R.id.tv_virus_type_title)
            val tvVirusTypeValue = view.requireChild<AppCompatTextView>(R.id.tv_virus_type_value)

            return ResultViewHolder(
                ViewAvScanResultItemBinding(
                    view as ConstraintLayout,
                    ivLogo,
                    ivNext,
                    tvTitle,
                    tvVirusNameTitle,
                    tvVirusNameValue,
                    tvVirusTypeTitle,
                    tvVirusTypeValue
                )
            )
        }
    }

    // Gives Gson the summary's full type for parsing in onResume.
    class AvScanResultType : TypeToken<AvScanService.AvScanSummary>()

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
