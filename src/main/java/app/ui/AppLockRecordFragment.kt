/*
 * Shows the app lock records stored in the app's database as a list. Tapping a record opens its
 * saved picture in a dialog, and the user can pick records to delete. Each resume runs
 * AppLockRecordLoader on the IO dispatcher. The loader refills the adapter's list, then posts a
 * row refresh and the swap between the empty text and the list to the UI thread. The delete button
 * turns on a selection mode in which row taps toggle entries in selectedRecords; ok runs
 * DeleteDataSuspend, which deletes them and reloads, while cancel just leaves the mode. The click
 * handler and the adapter's binding both read the selectionMode flag, so changes to it are
 * followed by a rebind of the rows.
 */
package app.ui

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.AppLockDao
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockRecordBinding
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockRecordItemBinding
import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hosts the record list and owns the selection state; the adapter is an inner class so its binding
 * reads selectionMode directly.
 */
@Suppress("SameParameterValue", "NotifyDataSetChanged")
class AppLockRecordFragment : AppFragment(), View.OnClickListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; code that may run after the view is gone
     * checks it for null.
     */
    var binding: ViewAppLockRecordBinding ?= null
    /**
     * Created in onViewCreated; the loader and updateButtonVisibility assume it exists, so they
     * must not run before that.
     */
    lateinit var contentAdapter: AppLockRecordAdapter
    /**
     * True from a delete-button tap until an ok or cancel tap; it decides what a row tap does and
     * whether rows show check boxes.
     */
    private var selectionMode = false
    /**
     * Records ticked in selection mode. It is cleared when selection mode is entered, not when it
     * is left, and DeleteDataSuspend reads it on the IO thread.
     */
    val selectedRecords = ArrayList<AppLockDao.AppLockRecord>()

    // looks up a required child view, failing the same way a generated view binding does
    private fun <T : View> View.requireChild(id: Int): T =
        ViewBindings.findChildViewById<T>(this, id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

    /**
     * Checks that every view the layout needs is present, throwing with the missing id's name,
     * then builds the binding from the root; cl_button and iv_divider are only checked, not kept.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.view_app_lock_record, container, false)
        val cancelButton = root.requireChild<AppCompatButton>(R.id.b_cancel)
        val deleteButton = root.requireChild<AppCompatButton>(R.id.b_delete)
        val okButton = root.requireChild<AppCompatButton>(R.id.b_ok)
        root.requireChild<ConstraintLayout>(R.id.cl_button)
        root.requireChild<AppCompatImageView>(R.id.iv_divider)
        val progressBar = root.requireChild<ProgressBar>(R.id.progress_bar)
        val recyclerView = root.requireChild<RecyclerView>(R.id.recycler_view)
        val noItemsTextView = root.requireChild<AppCompatTextView>(R.id.tv_no_items)
        val titleTextView = root.requireChild<AppCompatTextView>(R.id.tv_title)
        binding = ViewAppLockRecordBinding(
            root as ConstraintLayout,
            cancelButton,
            deleteButton,
            okButton,
            progressBar,
            recyclerView,
            noItemsTextView,
            titleTextView,
            0
        )
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Row taps arrive here with the row's binding, its adapter position and its record.
        contentAdapter = AppLockRecordAdapter(object : OnRecordClickListener {
            override fun onItemClick(holder: ViewAppLockRecordItemBinding, pos: Int, data: AppLockDao.AppLockRecord) {
                Logger.log("[$pos][$data]")
                // if selection mode, select item
                if (selectionMode) {
                    holder.checkBox.isChecked = !holder.checkBox.isChecked
                    if (selectedRecords.contains(data))
                        selectedRecords.remove(data)
                    else
                        selectedRecords.add(data)
                } else {
                    // view picture
                    val name = data.pictureName
                    // Outside selection mode, a row without a picture name does nothing, and a
                    // name with no matching file under filesDir gives a toast instead.
                    if (!name.isNullOrEmpty()) {
                        val file = File(requireContext().filesDir, name)
                        if (file.exists()) {
                            // decode bitmap
                            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                            val activity = requireActivity()
                            val layout = LayoutInflater.from(activity).inflate(R.layout.dialog_picture, null, false)
                            val imageView = layout.requireChild<AppCompatImageView>(R.id.iv_picture)
                            imageView.setImageBitmap(bitmap)
                            // show dialog
                            AppDialogs.currentDialog?.let {
                                if (it.isShowing)
                                    it.dismiss()
                            }
                            // Any earlier dialog held here was just dismissed; the new one takes
                            // its place so the next picture tap can dismiss it in turn.
                            AppDialogs.currentDialog = null
                            val builder = MaterialAlertDialogBuilder(activity)
                                .setView(layout)
                                .setPositiveButton(R.string.general_ok, null)
                                .setCancelable(false)
                            // Because setCancelable(false) is set, back presses and outside taps
                            // don't close the dialog; only its ok button does.
                            val dialog = builder.create()
                            AppDialogs.currentDialog = dialog
                            dialog.show()
                        } else {
                            Toast.makeText(requireActivity(), R.string.privacymanager_applock_record_not_exist, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
        // The adapter is attached empty; the loader fills it on resume.
        binding!!.recyclerView.adapter = contentAdapter
        binding!!.deleteButton.setOnClickListener(this)
        binding!!.okButton.setOnClickListener(this)
        binding!!.cancelButton.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, with the progress bar shown meanwhile. The list itself is
        // filled by the loader.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            setProgressVisible(true)
            // The loader does its database read in its constructor, so building it here runs the
            // read on the IO dispatcher, and the coroutine resumes on Main only after the adapter
            // list is replaced.
            withContext(Dispatchers.IO) {
                AppLockRecordLoader(this@AppLockRecordFragment)
            }
            // itemCount already reflects the new list here, even if the posted
            // notifyDataSetChanged hasn't run yet.
            updateButtonVisibility()
            setProgressVisible(false)
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the bar in case a load is still running when the fragment leaves the foreground.
        setProgressVisible(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view; any later binding!! would throw, which is why the loader checks for
        // null.
        binding = null
    }

    private fun setProgressVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no space.
        binding!!.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * With zero records all three buttons are GONE, so selection mode can't be entered; with three
     * records only delete shows outside selection mode, and ok plus cancel show inside it.
     */
    private fun updateButtonVisibility() {
        // delete button show when not in selection mode and has item
        binding!!.deleteButton.visibility = if (contentAdapter.itemCount != 0 && !selectionMode) View.VISIBLE else View.GONE
        // ok button show when in selection mode and has item
        binding!!.okButton.visibility = if (contentAdapter.itemCount > 0 && selectionMode) View.VISIBLE else View.GONE
        // cancel button show when in selection mode and has item
        binding!!.cancelButton.visibility = if (contentAdapter.itemCount > 0 && selectionMode) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.b_delete -> {
                selectionMode = true
                updateButtonVisibility()
                // Rebinds every row so the check boxes appear unchecked; clearing selectedRecords
                // afterwards keeps it in step with those empty boxes.
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.itemCount)
                selectedRecords.clear()
            }
            R.id.b_ok -> {
                // Leaves selection mode before deleting. The list refreshes through the loader's
                // reload after the delete, not here.
                selectionMode = false
                lifecycleScope.launch(Dispatchers.Main) {
                    setProgressVisible(true)
                    withContext(Dispatchers.IO) {
                        // Deletes every record in selectedRecords and reloads inside the same IO
                        // block, so the buttons updated next see the reduced list.
                        DeleteDataSuspend(this@AppLockRecordFragment)
                    }
                    updateButtonVisibility()
                    setProgressVisible(false)
                }
            }
            R.id.b_cancel -> {
                selectionMode = false
                updateButtonVisibility()
                // Rebinds rows to hide the check boxes; selectedRecords keeps its entries, but
                // nothing reads them before the next delete tap clears them.
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.itemCount)
            }
        }
    }

    /** The bindings from the views found above: bind() finds them again by id. */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAppLockRecordBinding(root: ConstraintLayout, vararg parts: Any) = ViewAppLockRecordBinding.bind(root)

    /**
     * Item-row counterpart of the helper above: the views passed in are ignored and bind() finds
     * them again by id.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAppLockRecordItemBinding(root: ConstraintLayout, vararg views: View) = ViewAppLockRecordItemBinding.bind(root)

    /** Shown (VISIBLE) or not (GONE). */
    private var View.isVisible: Boolean
        get() = visibility == View.VISIBLE
        set(value) { visibility = if (value) View.VISIBLE else View.GONE }

    /**
     * Short names for the generated binding fields, which follow the layout ids, e.g. b_delete
     * becomes bDelete.
     */
    private val ViewAppLockRecordBinding.deleteButton get() = bDelete
    private val ViewAppLockRecordBinding.okButton get() = bOk
    private val ViewAppLockRecordBinding.cancelButton get() = bCancel
    private val ViewAppLockRecordBinding.noItemsTextView get() = tvNoItems
    private val ViewAppLockRecordItemBinding.checkBox get() = cbSelect
    private val ViewAppLockRecordItemBinding.logo get() = ivLogo
    private val ViewAppLockRecordItemBinding.title get() = tvTitle
    private val ViewAppLockRecordItemBinding.time get() = tvTime
    private val ViewAppLockRecordItemBinding.next get() = ivNext

    /**
     * Lets the adapter hand row taps back to the fragment, which decides what a tap means.
     */
    interface OnRecordClickListener {
        fun onItemClick(holder: ViewAppLockRecordItemBinding, pos: Int, data: AppLockDao.AppLockRecord)
    }

    /**
     * Its rows come from appLockRecordList, which the loader replaces wholesale.
     */
    inner class AppLockRecordAdapter(private val listener: OnRecordClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val appLockRecordList = ArrayList<AppLockDao.AppLockRecord>()
        /**
         * Another name for appLockRecordList; both refer to the same list.
         */
        val records get() = appLockRecordList

        override fun getItemCount() = appLockRecordList.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val record = appLockRecordList[position]
            holder as RecordViewHolder
            // get data
            val context = requireContext()
            // Fallbacks for a package that is no longer installed: the uninstall icon and the raw
            // package name, kept when the lookup throws NameNotFoundException.
            var icon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_uninstall)
            var label: String = record.packageName
            try {
                val appInfo = context.packageManager.getApplicationInfo(record.packageName, PackageManager.GET_META_DATA)
                icon = context.packageManager.getApplicationIcon(record.packageName)
                label = context.packageManager.getApplicationLabel(appInfo).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // record.time is read as epoch milliseconds in the device time zone; e.g. 0 formats as
            // 1970/01/01 00:00:00 on a UTC device.
            val time = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(record.time))
            // init view
            holder.binding.logo.setImageDrawable(icon)
            holder.binding.title.text = label
            holder.binding.time.text = time
            // check box visibility
            holder.binding.checkBox.visibility = if (selectionMode) View.VISIBLE else View.INVISIBLE
            // Outside selection mode the box is INVISIBLE, so it keeps its space in the row; each
            // bind resets it to unchecked.
            holder.binding.checkBox.isChecked = false
            // next button, visible when not in selection mode and picture name is not empty
            holder.binding.next.visibility = if (selectionMode) View.GONE else if (record.pictureName.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflates against the parent without attaching, so RecyclerView adds the row itself;
            // each required-child check throws if the item layout lacks that view.
            val v = LayoutInflater.from(requireContext()).inflate(R.layout.view_app_lock_record_item, parent, false)
            return RecordViewHolder(
                ViewAppLockRecordItemBinding(
                    v as ConstraintLayout,
                    v.requireChild<CheckBox>(R.id.cb_select),
                    v.requireChild<AppCompatImageView>(R.id.iv_logo),
                    v.requireChild<AppCompatImageView>(R.id.iv_next),
                    v.requireChild<AppCompatTextView>(R.id.tv_time),
                    v.requireChild<AppCompatTextView>(R.id.tv_title)
                )
            )
        }

        inner class RecordViewHolder(val binding: ViewAppLockRecordItemBinding) : RecyclerView.ViewHolder(binding.root) {
            init {
                itemView.setOnClickListener {
                    // The position is NO_POSITION while a row is being removed or right after a
                    // data reset, so the tap is dropped rather than indexing the list with -1.
                    if (adapterPosition == RecyclerView.NO_POSITION)
                        return@setOnClickListener
                    listener.onItemClick(binding, adapterPosition, appLockRecordList[adapterPosition])
                }
            }
        }
    }

    /**
     * Loads all records on the calling thread. They replace the adapter list, then on the UI
     * thread refreshes the rows and swaps the empty text with the list.
     */
    private inner class AppLockRecordLoader(private val fragment: AppLockRecordFragment) {
        init {
            run {
                // getAll() blocks whichever thread builds the loader; both callers build it inside
                // a Dispatchers.IO block.
                LCApplication.instance.database.appLockDao().getAll().let { records ->
                    Logger.log("records: $records")
                    fragment.contentAdapter.appLockRecordList.clear()
                    fragment.contentAdapter.appLockRecordList.addAll(records)
                    // When the fragment is detached, activity is null and neither the rows nor the
                    // empty text are refreshed.
                    fragment.activity?.runOnUiThread {
                        fragment.contentAdapter.notifyDataSetChanged()
                        // This can run after onDestroyView has cleared binding.
                        if (fragment.binding != null) {
                            fragment.binding?.run {
                                // With zero records the empty text shows and the list hides; with
                                // one or more it is the other way round.
                                noItemsTextView.isVisible = fragment.contentAdapter.appLockRecordList.isEmpty()
                                recyclerView.isVisible = fragment.contentAdapter.appLockRecordList.isNotEmpty()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the selected records on the calling thread, then loads the list again.
     */
    private inner class DeleteDataSuspend(private val fragment: AppLockRecordFragment) {
        init {
            // This is the list that row ticks filled; it is not cleared here.
            val records = fragment.selectedRecords
            records.forEach {
                // One delete call per record, each wrapped in a single-element list; an empty
                // selection deletes nothing but still reloads.
                LCApplication.instance.database.appLockDao().delete(arrayListOf(it))
            }
            // Reloads on the same thread, so the adapter list already lacks the deleted records
            // when the caller's IO block returns.
            AppLockRecordLoader(fragment)
        }
    }
}
