package app.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.WebProtectionDao
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao
import com.ralsavo.sd3prj.security.service.LCVpnService
import com.shrikanthravi.collapsiblecalendarview.data.Day
import com.shrikanthravi.collapsiblecalendarview.widget.CollapsibleCalendar
import app.dialog.AppDialogs
import logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ralsavo.sd3prj.premium.databinding.ViewWebProtectionRecordBinding
import com.ralsavo.sd3prj.premium.databinding.WebProtectionRecordItemBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WebProtectionRecordFragment : AppFragment(), View.OnClickListener {

    companion object {
        const val ZERO = 0
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so every binding!! use must run while the
     * view exists. That is why the UI coroutines launch on viewLifecycleOwner.lifecycleScope.
     */
    private var binding: ViewWebProtectionRecordBinding? = null

    lateinit var contentAdapter: ContentAdapter
    /**
     * Decides which bottom buttons show, and whether each row shows its checkbox or its check
     * icon. It is a public JvmField, so code outside this class can read it.
     */
    @JvmField var isSelectMode: Boolean = false
    /**
     * Mirrors the select-all checkbox. Its value is bound to every row's checkbox, so redrawn rows
     * are either all checked or all unchecked.
     */
    private var allSelected: Boolean = false
    private lateinit var calendarView: CollapsibleCalendar
    /**
     * Chosen day as epoch millis. onDaySelect sets it to local midnight and onResume sets it to
     * the current instant; updateView truncates it to midnight either way.
     */
    private var selectedTime: Long = System.currentTimeMillis()

    /**
     * Rows whose URL is in this list get a dimmed, disabled block button in onBindViewHolder.
     */
    val disabledUrls = ArrayList<String>()
    /**
     * Unfiltered record list. updateView(true) copies only the selected day's entries into the
     * adapter, and tags every entry's day on the calendar.
     */
    val records = ArrayList<WebProtectionDao.WebProtectionRecord>()
    /**
     * Rows chosen for deletion. Only the select-all checkbox refills it here, and button_ok shows
     * the delete prompt only when it is non-empty.
     */
    @JvmField val selectedRecords = ArrayList<WebProtectionDao.WebProtectionRecord>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val itemView = inflater.inflate(R.layout.view_web_protection_record, container, false)

        binding = ViewWebProtectionRecordBinding.bind(itemView)

        return itemView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume. load() finishes on the IO dispatcher before the calendar is moved
        // back to today.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            load()

            val calendar = Calendar.getInstance()
            selectedTime = calendar.timeInMillis
            // Calendar.MONTH is zero-based and is passed to Day unchanged. onDaySelect passes
            // selectedDay.month straight back into Calendar.set, so the same month index is used
            // in both directions.
            calendarView.select(Day(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)))
            calendarView.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the progress bar that updateView(true) shows while it filters records.
        setProgressVisible(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onViewCreated runs after onCreateView, so binding is non-null here.
        calendarView = binding!!.calendarView
        calendarView.setParams(CollapsibleCalendar.Params())
        calendarView.setCalendarListener(object : CollapsibleCalendar.CalendarListener {
            override fun onDaySelect() {
                val selectedDay = calendarView.selectedDay
                val calendar = Calendar.getInstance()
                // This Calendar.set overload leaves the milliseconds from getInstance, so they are
                // zeroed next. selectedTime becomes local midnight of the tapped day.
                calendar.set(selectedDay!!.year, selectedDay.month, selectedDay.day, 0, 0, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                selectedTime = calendar.time.time
                // true rebuilds the list for the new day instead of only redrawing rows.
                updateView(true)
            }

            override fun onDataUpdate() {

            }

            override fun onMonthChange() {

            }

            override fun onItemClick(view: View) {

            }
            override fun onCollapse() {
            }

            override fun onExpand() {
            }
        })
        calendarView.collapse(100)

        // contentAdapter is lateinit, so updateView and onClick must not run before this line.
        contentAdapter = ContentAdapter()
        binding!!.recyclerView.adapter = contentAdapter

        // All four buttons share onClick, which dispatches on the view id.
        binding!!.checkSelect.setOnClickListener(this)
        binding!!.buttonDelete.setOnClickListener(this)
        binding!!.buttonOk.setOnClickListener(this)
        binding!!.buttonCancel.setOnClickListener(this)
    }

    /**
     * Suspends the caller until loadData returns on Dispatchers.IO. This is why onResume resets
     * the calendar only after loading.
     */
    private suspend fun load() = withContext(Dispatchers.IO) {
        loadData()
    }

    /** Adds the record's URL to the whitelist (the record screen's Allow button). */
    suspend fun insertWhitelist(entry: WebProtectionWhitelistDao.WebProtectionWhitelist) = withContext(Dispatchers.IO) {
        // The loader's run() is called directly on the IO dispatcher, so the caller suspends until
        // it returns.
        WebProtectionAddDataLoader(entry, this@WebProtectionRecordFragment).run()
    }

    private fun setProgressVisible(visible: Boolean) {
        binding!!.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * With false, only button visibility and the bound rows are refreshed after a mode or
     * selection change. With true, the day's rows are recomputed from records. In both cases an
     * empty list leaves select mode.
     */
    fun updateView(clearList: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            binding!!.checkSelect.visibility = if (isSelectMode) View.VISIBLE else View.GONE
            binding!!.buttonDelete.visibility = if (isSelectMode) View.GONE else View.VISIBLE
            binding!!.buttonOk.visibility = if (isSelectMode) View.VISIBLE else View.GONE
            binding!!.buttonCancel.visibility = if (isSelectMode) View.VISIBLE else View.GONE

            if (!clearList) {
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.itemCount)
            } else {
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                // todayTime is today's local midnight. startTime below is selectedTime truncated
                // the same way. Example: a selected day at 15:30 gives that day's 00:00, which
                // equals todayTime only when that day is today; then the today string is appended
                // to the label.
                val todayTime = calendar.timeInMillis
                calendar.timeInMillis = selectedTime
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                val startTime = calendar.timeInMillis

                Logger.log("Selected: $selectedTime, Today: $todayTime, Start: $startTime")

                binding!!.tvSelected.text = "${SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(selectedTime))}" +
                        "${if (todayTime == startTime) getString(R.string.time_today) else ""}"
                binding!!.tvDate.text = SimpleDateFormat("d", Locale.getDefault()).format(Date(selectedTime))

                setProgressVisible(true)
                val filteredList = ArrayList<WebProtectionDao.WebProtectionRecord>()
                // Tags are cleared and then re-added from every record. The calendar therefore
                // marks each day that has any record, not only the selected day.
                calendarView.clearEventTags()
                calendarView.reload()
                withContext(Dispatchers.IO) {
                    records.forEach {
                        // The calendar instance is reused per record. startTime was already read,
                        // so overwriting it does not change the filter bounds.
                        calendar.timeInMillis = it.time

                        // Tag the record's day on the calendar
                        withContext(Dispatchers.Main) {
                            calendarView.addEventTag(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        }

                        // Half-open range of 86400000 ms, which is 24 hours. With startTime at
                        // 00:00, a record at 23:59:59.999 is kept and one at the next 00:00 is
                        // not.
                        if (it.time >= startTime && it.time < startTime + 86400000) {
                            filteredList.add(it)
                        }
                    }
                }

                setProgressVisible(false)
                // The old count is read before clearing, so the removal notice covers the rows
                // that are going away. The insertion notice then covers the new size.
                val count = contentAdapter.itemCount
                contentAdapter.recordList.clear()
                contentAdapter.notifyItemRangeRemoved(0, count)
                contentAdapter.recordList.addAll(filteredList)
                contentAdapter.notifyItemRangeInserted(0, contentAdapter.itemCount)
            }

            // A day with no rows leaves select mode, drops the selection and hides every action
            // button, including delete.
            if (contentAdapter.itemCount == 0) {
                binding!!.tvNoItems.visibility = View.VISIBLE

                isSelectMode = false
                allSelected = false
                selectedRecords.clear()
                binding!!.checkSelect.isChecked = false
                binding!!.checkSelect.visibility = View.GONE
                binding!!.buttonDelete.visibility = View.GONE
                binding!!.buttonOk.visibility = View.GONE
                binding!!.buttonCancel.visibility = View.GONE
            } else {
                binding!!.tvNoItems.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Select
            R.id.check_select -> {
                // The selection is always emptied first. Checking the box then fills it with every
                // visible row, and unchecking leaves it empty.
                selectedRecords.clear()
                allSelected = binding!!.checkSelect.isChecked

                if (allSelected) {
                    selectedRecords.addAll(contentAdapter.recordList)
                }

                updateView(false)
            }

            // Delete
            R.id.button_delete -> {
                // Delete only enters select mode. Removal happens later, through button_ok.
                isSelectMode = true
                allSelected = false

                updateView(false)
            }

            // Ok
            R.id.button_ok -> {
                // Select mode ends before the prompt, but selectedRecords is kept so deleteData
                // can act on it.
                isSelectMode = false
                allSelected = false
                binding!!.checkSelect.isChecked = false

                if (selectedRecords.size > 0) {
                    AppDialogs.showMessageResDialog(requireActivity(), R.string.general_delete_items, true, object : AppDialogs.DialogAction {
                        override fun onResult(vararg results: Any?) {
                            // Any result other than BUTTON_POSITIVE runs the cancel branch, which
                            // clears the selection and redraws.
                            if (results[0] == DialogInterface.BUTTON_POSITIVE) {
                                // This uses the fragment's lifecycleScope, not the view's, and
                                // deleteData runs on the IO dispatcher.
                                lifecycleScope.launch(Dispatchers.Main) {
                                    withContext(Dispatchers.IO) {
                                        deleteData()
                                    }
                                }
                            } else {
                                binding!!.buttonCancel.callOnClick()
                            }
                        }
                    })
                } else {
                    // With nothing selected, OK just redraws rows in normal mode.
                    updateView(false)
                }
            }

            // Cancel
            R.id.button_cancel -> {
                // Resets all selection state and redraws rows without reloading.
                isSelectMode = false
                allSelected = false
                binding!!.checkSelect.isChecked = false
                selectedRecords.clear()

                updateView(false)
            }
        }
    }

    /**
     * Shows only recordList, which updateView(true) fills with the selected day's records.
     */
    inner class ContentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class RecordViewHolder(@JvmField val binding: WebProtectionRecordItemBinding) : RecyclerView.ViewHolder(binding.root)

        val recordList = ArrayList<WebProtectionDao.WebProtectionRecord>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return RecordViewHolder(WebProtectionRecordItemBinding.inflate(LayoutInflater.from(requireContext()), parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates RecordViewHolder.
            val holder = holder as RecordViewHolder
            val record = recordList[position]
            // Listeners are rebound on every bind with the current record, so a recycled holder
            // never acts on its previous row.
            holder.binding.container.setOnClickListener(ItemViewClickListener(this@WebProtectionRecordFragment, record, holder, 1))
            // The first row has no divider above it.
            holder.binding.divider.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
            // record.time is passed as a Number to DateFormat.format, rendered as a 24-hour time.
            holder.binding.timeText.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(record.time)
            holder.binding.urlText.text = record.url
            holder.binding.categoryText.text = getString(R.string.safebrowsing_webprotection_record_category,
                    getString(when {
                        record.category in LCVpnService.MALICIOUS_CATEGORIES -> R.string.safebrowsing_webprotection_settings_category_malicious
                        record.category in LCVpnService.ADULT_CATEGORIES -> R.string.safebrowsing_webprotection_settings_category_adult
                        record.category in LCVpnService.GAMES_CATEGORIES -> R.string.safebrowsing_webprotection_settings_category_games
                        record.category in LCVpnService.SOCIAL_NETWORK_CATEGORIES -> R.string.safebrowsing_webprotection_settings_category_social_network
                        record.category in LCVpnService.SHOPPING_CATEGORIES -> R.string.safebrowsing_webprotection_settings_category_shopping
                        record.category in LCVpnService.VIDEO_STREAM_CATEGORIES -> R.string.safebrowsing_webprotection_settings_category_video_stream
                        else -> android.R.string.unknownName
                    }))
            // In select mode each row shows the checkbox and hides the check icon; outside select
            // mode it is the reverse.
            holder.binding.checkBox.visibility = if (!isSelectMode) View.INVISIBLE else View.VISIBLE
            holder.binding.checkIcon.visibility = if (isSelectMode) View.INVISIBLE else View.VISIBLE
            holder.binding.checkBox.isChecked = allSelected
            if (isSelectMode) {
                holder.binding.menuButton.visibility = View.GONE
            }

            // Records in the malicious categories get no remove button.
            holder.binding.removeButton.visibility = if (record.category in LCVpnService.MALICIOUS_CATEGORIES) View.GONE else View.VISIBLE
            holder.binding.removeButton.setOnClickListener(ActionClickListener(1, this@WebProtectionRecordFragment, record))

            // URLs listed in disabledUrls show a half-transparent, disabled block button.
            holder.binding.blockButton.alpha = if (disabledUrls.contains(record.url)) 0.5f else 1.0f
            holder.binding.blockButton.isEnabled = !disabledUrls.contains(record.url)
            holder.binding.blockButton.setOnClickListener(ItemClickListener(this@WebProtectionRecordFragment, record, 1))

            // The extra panel starts collapsed on every bind.
            holder.binding.extraView.visibility = View.GONE
            holder.binding.actionView.setOnClickListener(app.dialog.ActionClickListener(3, record, this@WebProtectionRecordFragment))
        }

        override fun getItemCount(): Int {
            return recordList.size
        }
    }
}
