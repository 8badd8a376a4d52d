/*
 * Shows stored SMS guard records one calendar day at a time and lets the user pick rows and delete
 * them after a confirmation dialog. On resume, records are loaded on the IO dispatcher and today
 * is selected in the calendar. Picking a day stores its local midnight in selectedDate and calls
 * updateView(true), which tags every record's day on the calendar and fills the adapter with the
 * chosen day's records. The buttons switch selection mode on and off; updateView(false) then only
 * refreshes button visibility and rebinds rows. The adapter and the click listeners read the
 * shared flags selectionMode and allSelected and the selectedRecords list.
 */
package app.ui

import com.shrikanthravi.collapsiblecalendarview.data.Day
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.SmsGuardDao
import com.shrikanthravi.collapsiblecalendarview.widget.CollapsibleCalendar
import app.dialog.AppDialogs
import app.dialog.MultiClickListener
import logger.Logger
import com.ralsavo.sd3prj.premium.databinding.ViewSmsGuardRecordItemBinding
import com.ralsavo.sd3prj.premium.databinding.ViewSmsGuardRecordBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmsGuardRecordFragment : AppFragment(), View.OnClickListener {

    companion object {
        const val ZERO = 0
    }

    // view
    private var _binding: ViewSmsGuardRecordBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only touch it while the view
     * exists.
     */
    private val binding get() = _binding!!
    lateinit var contentAdapter: RecordAdapter
    private lateinit var calendarView: CollapsibleCalendar

    // variable
    private var selectedDate: Long = System.currentTimeMillis()
    /**
     * True while rows show checkboxes instead of icons; exposed as a plain field so the row click
     * listeners, which receive this fragment, can read it.
     */
    @JvmField var selectionMode: Boolean = false
    /**
     * Mirrors the select-all checkbox; every bound row's checkbox takes this value.
     */
    private var allSelected: Boolean = false

    // data
    val records = ArrayList<SmsGuardDao.SmsGuardRecord>()
    /**
     * Rows the user has marked for deletion. The b_ok handler checks it before confirming, and it
     * is cleared whenever selection mode is left.
     */
    @JvmField val selectedRecords = ArrayList<SmsGuardDao.SmsGuardRecord>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_sms_guard_record, container, false).also {
            _binding = ViewSmsGuardRecordBinding.bind(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drop the binding so the destroyed view hierarchy is not kept alive by the fragment.
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // The load must finish before a day is selected, because the selection triggers
            // updateView, which reads records.
            withContext(Dispatchers.IO) { SmsGuardRecordLoader(this@SmsGuardRecordFragment).load() }

            // select today and notify the calendar listener
            val today = Calendar.getInstance()
            // This holds the current time of day, not midnight; onDaySelect replaces it with the
            // day's midnight once the listener fires.
            selectedDate = today.timeInMillis
            // Calendar.MONTH is zero-based and is passed to Day unchanged, the same convention
            // onDaySelect reads back from selectedDay.
            calendarView.select(Day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)))
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the progress bar so an interrupted refresh does not leave it showing when the
        // fragment returns.
        showProgress(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // calender
        calendarView = binding.calendarView.apply {
            setParams(CollapsibleCalendar.Params())
            setCalendarListener(object : CollapsibleCalendar.CalendarListener {
                override fun onDaySelect() {
                    // For example, 5 March 2024 becomes 2024-03-05 00:00:00.000 local time, which
                    // is then stored in selectedDate.
                    val day = calendarView.selectedDay!!
                    val date = Calendar.getInstance().also {
                        it.set(day.year, day.month, day.day, 0, 0, 0)
                        it.set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    this@SmsGuardRecordFragment.selectedDate = date
                    updateView(true)
                }

                override fun onDataUpdate() {}
                override fun onMonthChange() {}
                override fun onCollapse() {}
                override fun onExpand() {}

                override fun onItemClick(view: View) {}
            })
        }

        // Start with the calendar collapsed.
        calendarView.collapse(100)

        contentAdapter = RecordAdapter()
        binding.recyclerView.adapter = contentAdapter

        binding.cbSelect.setOnClickListener(this)
        binding.bDelete.setOnClickListener(this)
        binding.bOk.setOnClickListener(this)
        binding.bCancel.setOnClickListener(this)
    }

    private fun showProgress(visible: Boolean) {
        binding.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * With calendarChanged true, rebuilds the title, calendar tags and row list for selectedDate;
     * with false, only rebinds the existing rows so they pick up the new selection state.
     */
    fun updateView(calendarChanged: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // update buttons
            binding.cbSelect.visibility = if (selectionMode) View.VISIBLE else View.GONE
            binding.bDelete.visibility = if (selectionMode) View.GONE else View.VISIBLE
            binding.bOk.visibility = if (selectionMode) View.VISIBLE else View.GONE
            binding.bCancel.visibility = if (selectionMode) View.VISIBLE else View.GONE

            if (calendarChanged) {
                val todayMillis = Calendar.getInstance().also {
                    it.set(Calendar.MILLISECOND, 0)
                    it.set(Calendar.SECOND, 0)
                    it.set(Calendar.MINUTE, 0)
                    it.set(Calendar.HOUR_OF_DAY, 0)
                }.timeInMillis

                val selectedDayMillis = Calendar.getInstance().also {
                    it.timeInMillis = selectedDate
                    it.set(Calendar.MILLISECOND, 0)
                    it.set(Calendar.SECOND, 0)
                    it.set(Calendar.MINUTE, 0)
                    it.set(Calendar.HOUR_OF_DAY, 0)
                }.timeInMillis

                Logger.log("Selected: $selectedDate, Today: $todayMillis, Start: $selectedDayMillis")
                // "Today" is appended with no separator; for example, "Mar 5" followed by the
                // time_today string when selectedDate falls on the current day, and "Mar 5" alone
                // otherwise.
                val title = (if (todayMillis == selectedDayMillis) getString(R.string.time_today) else "").let {
                    SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(selectedDate)) + it
                }
                binding.tvSelected.text = title
                binding.tvDate.text = SimpleDateFormat("d", Locale.getDefault()).format(Date(selectedDate))

                // find selected day items
                showProgress(true)
                val selectedDayItems = ArrayList<SmsGuardDao.SmsGuardRecord>()

                // clear calendar
                calendarView.clearEventTags()
                // Tags are cleared and the calendar reloaded before re-adding them, so days whose
                // records were deleted lose their marker.
                calendarView.reload()

                withContext(Dispatchers.IO) {
                    // mark each record's day on the calendar view
                    records.forEach { item ->
                        Calendar.getInstance().also {
                            it.timeInMillis = item.time
                        }.apply {
                            withContext(Dispatchers.Main) {
                                // Each tag is added on the main thread because it touches the
                                // view, while the loop itself runs on IO.
                                calendarView.addEventTag(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH))
                            }
                        }

                        // check selected day items
                        if (selectedDayMillis <= item.time && item.time < selectedDayMillis + 24 * 3600 * 1000) {
                            // The window is [midnight, midnight + 86,400,000 ms). A record at
                            // 23:59 on the chosen day is kept, and one at 00:00 the next day is
                            // excluded.
                            selectedDayItems.add(item)
                        }
                    }
                }
                showProgress(false)

                // update adapter
                val prevSize = contentAdapter.itemCount
                contentAdapter.items.clear()
                // All old rows are removed and then the new ones inserted, rather than diffing, so
                // every row is rebound.
                contentAdapter.notifyItemRangeRemoved(0, prevSize)
                contentAdapter.items.addAll(selectedDayItems)
                contentAdapter.notifyItemRangeInserted(0, contentAdapter.itemCount)
            } else {
                // Rebinding all rows makes checkboxes, icons and the checked state follow
                // selectionMode and allSelected.
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.itemCount)
            }

            // An empty day forces selection mode off and hides every action button, overriding the
            // visibility set at the top.
            if (contentAdapter.itemCount == 0) {
                binding.tvNoItems.visibility = View.VISIBLE

                selectionMode = false
                allSelected = false
                selectedRecords.clear()

                binding.cbSelect.isChecked = false
                binding.cbSelect.visibility = View.GONE
                binding.bDelete.visibility = View.GONE
                binding.bOk.visibility = View.GONE
                binding.bCancel.visibility = View.GONE
            } else {
                binding.tvNoItems.visibility = View.GONE
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.b_delete -> {
                // The delete button only enters selection mode; nothing is removed until OK is
                // confirmed.
                selectionMode = true
                allSelected = false

                updateView(false)
            }

            R.id.b_cancel -> {
                selectionMode = false
                allSelected = false
                binding.cbSelect.isChecked = false
                selectedRecords.clear()

                updateView(false)
            }

            R.id.b_ok -> {
                // Selection mode is left before the dialog appears, but selectedRecords is kept so
                // the delete can use it.
                selectionMode = false
                allSelected = false
                binding.cbSelect.isChecked = false

                Logger.log("$selectedRecords" + "Delete: ")
                if (selectedRecords.size > 0) {
                    AppDialogs.showMessageResDialog(requireActivity(), R.string.general_delete_items, true, object : AppDialogs.DialogAction {
                        override fun onResult(vararg values: Any?) {
                            if (values[0] == DialogInterface.BUTTON_POSITIVE) {
                                // This uses the fragment's lifecycleScope, not the view's, and
                                // runs SmsGuardDeleteCoroutine with this fragment as a context
                                // element on the IO dispatcher.
                                lifecycleScope.launch(Dispatchers.Main) {
                                    withContext(Dispatchers.IO, SmsGuardDeleteCoroutine(this@SmsGuardRecordFragment))
                                }
                            } else {
                                // Declining goes through the cancel path, which also clears
                                // selectedRecords and refreshes the rows.
                                binding.bCancel.callOnClick()
                            }
                        }
                    })
                } else {
                    // Nothing was picked, so only the rows are rebound to leave selection mode.
                    updateView(false)
                }
            }

            R.id.cb_select -> {
                // Select-all rebuilds the selection from scratch: it holds either every visible
                // item or none.
                selectedRecords.clear()

                allSelected = binding.cbSelect.isChecked
                if (allSelected) {
                    selectedRecords.addAll(contentAdapter.items)
                }

                updateView(false)
            }

            else -> {}
        }
    }

    inner class RecordAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val items = ArrayList<SmsGuardDao.SmsGuardRecord>()
        /**
         * Same list instance as items, not a copy.
         */
        val recordList get() = items

        inner class RecordViewHolder(val itemBinding: ViewSmsGuardRecordItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
            /** The row's views, as the click listeners read them. */
            @JvmField val binding = itemBinding
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return RecordViewHolder(
                ViewSmsGuardRecordItemBinding.inflate(
                    LayoutInflater.from(this@SmsGuardRecordFragment.requireContext()),
                    parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // prepare data
            val h = holder as RecordViewHolder
            val item = items[position]

            // MultiClickListener gets the fragment, the record and the holder, so a row tap can
            // read the fragment's selection state.
            h.itemBinding.itemContainer.setOnClickListener(MultiClickListener(this@SmsGuardRecordFragment, item, h, 1))

            // hide the divider above the first row
            h.itemBinding.topDivider.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
            // Shows only the hour and minute of item.time, because the date is already given by
            // the selected calendar day.
            h.itemBinding.tvTime.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(item.time)
            h.itemBinding.tvUrl.text = item.url
            h.itemBinding.tvPhone.text = getString(R.string.safebrowsing_smsguard_record_phone, item.address)

            h.itemBinding.iconView.visibility = if (selectionMode) View.INVISIBLE else View.VISIBLE
            h.itemBinding.checkBox.visibility = if (selectionMode) View.VISIBLE else View.INVISIBLE
            // Rows follow the select-all flag; a single row's check is not kept here across
            // rebinds.
            h.itemBinding.checkBox.isChecked = allSelected
            if (selectionMode) {
                h.itemBinding.statusView.visibility = View.GONE
            }

            h.itemBinding.collapseButton.visibility = View.GONE

            // handle expand
            h.itemBinding.detailsView.visibility = View.GONE
            h.itemBinding.expandIcon.visibility = View.VISIBLE
            h.itemBinding.expandIcon.setOnClickListener(ActionClickListener(0, item, this@SmsGuardRecordFragment))

            // The expand icon and the action button take different listener classes, each given a
            // mode number, the record and this fragment.
            h.itemBinding.actionButton.setOnClickListener(app.dialog.ActionClickListener(2, this@SmsGuardRecordFragment, item))
        }
    }
}
