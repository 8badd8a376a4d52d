/*
 * Shows one app's lock schedules in a list and lets the user add, edit and delete them. On every
 * resume a coroutine shows the progress bar, loads the schedules on the IO dispatcher, then
 * refreshes the buttons on the main thread. A row tap either opens the schedule dialog or, in
 * selection mode, adds or removes that row in selectedSchedules, and OK deletes those entries and
 * reloads. The binding exists only from onCreateView to onDestroyView, and onViewCreated sets
 * contentAdapter and weekDayAbbr, so the button and progress helpers must run only while the view
 * is alive.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockScheduleBinding
import com.ralsavo.sd3prj.premium.databinding.ViewAppLockScheduleItemBinding
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import java.util.Locale

class AppLockScheduleFragment : AppFragment(), View.OnClickListener {
    /**
     * Filled from resources in onViewCreated and read by onBindViewHolder, which uses each value
     * in a schedule's days list as an index into this array.
     */
    private lateinit var weekDayAbbr: Array<String>
    /**
     * Built in onViewCreated; updateButtons reads its item count, so the adapter must exist before
     * the first load finishes.
     */
    lateinit var contentAdapter: AppLockScheduleAdapter

    /**
     * Non-null only from onCreateView to onDestroyView; the helpers below dereference it with !!,
     * so calling them outside that window throws.
     */
    var binding: ViewAppLockScheduleBinding? = null
    /**
     * Drives both the row layout (checkbox versus arrow) and which of the four buttons are shown.
     */
    private var selectionMode = false
    lateinit var packageName: String
    /**
     * Rows picked while in selection mode; Delete clears it on entry, and deleteSchedules clears
     * it after removing the entries.
     */
    val selectedSchedules = ArrayList<AppLockScheduleDao.AppLockSchedule>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to an empty string when there are no arguments or the key is absent, so
        // packageName is always initialised before use.
        packageName = arguments?.getString("packageName", "") ?: ""
    }

    /* Finds a child view by id, failing with the id's resource name when it is missing */
    private fun <T : View> View.requireChild(id: Int): T =
        findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + this.resources.getResourceName(id))

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container because the fragment manager adds the
        // returned view itself; the root is cast to ConstraintLayout, so a different root type
        // throws here.
        val view = inflater.inflate(R.layout.view_app_lock_schedule, container, false)
        // Each requireChild call fails fast with the id's resource name if the layout lacks that
        // view.
        binding = ViewAppLockScheduleBinding(
            view = view as ConstraintLayout,
            btnAdd = view.requireChild(R.id.b_add),
            btnCancel = view.requireChild(R.id.b_cancel),
            btnDelete = view.requireChild(R.id.b_delete),
            btnOk = view.requireChild(R.id.b_ok),
            layoutButtons = view.requireChild(R.id.cl_button),
            shadowDivider = view.requireChild(R.id.iv_divider),
            progressBar = view.requireChild(R.id.progress_bar),
            recyclerView = view.requireChild(R.id.recycler_view),
            tvNoItems = view.requireChild(R.id.tv_no_items),
            tvTitle = view.requireChild(R.id.tv_title)
        )

        return view
    }

    /**
     * Dropping the binding releases the view tree while the fragment instance may outlive it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Reloading on every resume picks up schedules changed while the fragment was paused; the
     * coroutine is tied to the view lifecycle, so it is cancelled when the view is destroyed.
     */
    override fun onResume() {
        super.onResume()

        viewLifecycleOwner.lifecycleScope.launch(context = Dispatchers.Main) {
            setProgressVisible(true)
            withContext(Dispatchers.IO) { loadSchedules(this@AppLockScheduleFragment) }
            updateButtons()
            setProgressVisible(false)
        }
    }

    /**
     * Hides the spinner when leaving the screen even if a load started in onResume has not
     * finished yet.
     */
    override fun onPause() {
        super.onPause()

        setProgressVisible(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is an anonymous object so it can read selectionMode and selectedSchedules
        // at click time rather than at construction.
        contentAdapter = AppLockScheduleAdapter(adapterListener = object : OnItemClickListener {
            override fun onItemClick(
                view: ViewAppLockScheduleItemBinding, position: Int,
                schedule: AppLockScheduleDao.AppLockSchedule
            ) {
                logger.log("[$position][$schedule]")

                when {
                    selectionMode -> {
                        // The checkbox and the list are toggled separately; a second tap on the
                        // same row unchecks it and removes the schedule again, using the list's
                        // contains and remove.
                        view.cbSelect.isChecked = !view.cbSelect.isChecked
                        if (selectedSchedules.contains(schedule))
                            selectedSchedules.remove(schedule)
                        else
                            selectedSchedules.add(schedule)
                    }
                    else -> {
                        // Outside selection mode a tap opens the editor; when the dialog reports a
                        // result, the clicked schedule and its position are passed to
                        // insertOrUpdateSchedule on the IO dispatcher.
                        requireActivity().showScheduleDialog(
                            schedule = schedule,
                            dialogAction = object : AppDialogs.DialogAction {
                                override fun onResult(vararg args: Any?) {
                                    logger.log(args.contentToString())
                                    lifecycleScope.launch(context = Dispatchers.Main) {
                                        setProgressVisible(true)
                                        withContext(Dispatchers.IO) {
                                            insertOrUpdateSchedule(
                                                position = position,
                                                schedule = schedule,
                                                context = this@AppLockScheduleFragment
                                            )
                                        }
                                        setProgressVisible(false)
                                    }
                                }
                            })
                    }
                }
            }
        })

        // The buttons all route to this fragment's onClick, which tells them apart by view id.
        binding!!.let { binding ->
            with(binding) {
                recyclerView.adapter = contentAdapter

                btnAdd.setOnClickListener(this@AppLockScheduleFragment)
                btnDelete.setOnClickListener(this@AppLockScheduleFragment)
                btnOk.setOnClickListener(this@AppLockScheduleFragment)
                btnCancel.setOnClickListener(this@AppLockScheduleFragment)
            }
        }

        weekDayAbbr = resources.getStringArray(R.array.Week_Abbr)
    }

    /**
     * Needs a live binding; GONE rather than INVISIBLE frees the bar's layout space.
     */
    private fun setProgressVisible(visible: Boolean) {
        binding!!.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The four cases: normal with 0 items shows only Add; normal with items shows Add and Delete;
     * selection with items shows OK and Cancel; selection with 0 items hides all four.
     */
    fun updateButtons() {
        binding!!.let {
            it.btnAdd.visibility = if (selectionMode) View.GONE else View.VISIBLE

            it.btnDelete.visibility =
                if (contentAdapter.itemCount != 0 && !selectionMode) View.VISIBLE else View.GONE

            it.btnOk.visibility =
                if (contentAdapter.itemCount > 0 && selectionMode) View.VISIBLE else View.GONE

            it.btnCancel.visibility =
                if (contentAdapter.itemCount > 0 && selectionMode) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each selected schedule is deleted in its own call wrapped in a one-item list; the reload
     * then runs whether or not anything was selected, so the list matches the database afterwards.
     */
    private suspend fun deleteSchedules(context: AppLockScheduleFragment) {
        if (selectedSchedules.isNotEmpty()) {
            val db = LCApplication.instance.database.appLockScheduleDao()

            selectedSchedules.forEach(action = {
                db.delete(arrayListOf(it))
            })

            selectedSchedules.clear()
        }

        loadSchedules(context)
    }

    override fun onClick(view: View?) {
        // A null view yields a null id, which matches no branch and is ignored.
        when (view?.id) {
            // The new schedule has a null id and goes through with position -1; the dialog's first
            // result argument is cast to a schedule, so it must be an AppLockSchedule.
            R.id.b_add -> {
                /* Add a schedule */
                requireActivity().showScheduleDialog(
                    schedule = AppLockScheduleDao.AppLockSchedule(
                        id = null,
                        packageName = packageName,
                        days = arrayListOf(1, 2, 3, 4, 5),
                        from = 480  /* 8:00 am */,
                        to = 1080   /* 6:00 pm */
                    ),
                    dialogAction = object : AppDialogs.DialogAction {
                        override fun onResult(vararg args: Any?) {
                            lifecycleScope.launch(context = Dispatchers.Main) {
                                setProgressVisible(true)

                                withContext(Dispatchers.IO) {
                                    insertOrUpdateSchedule(
                                        position = -1,
                                        schedule = args[0] as AppLockScheduleDao.AppLockSchedule,
                                        context = this@AppLockScheduleFragment
                                    )
                                }
                                setProgressVisible(false)
                            }
                        }
                    })
            }
            // Rebinding every row makes the checkboxes appear, and onBindViewHolder resets each to
            // unchecked, so clearing the selection keeps the list and the checkboxes in step.
            R.id.b_delete -> {
                selectionMode = true
                updateButtons()
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.itemCount)
                selectedSchedules.clear()
            }

            // Selection mode is turned off before the coroutine, so updateButtons after the delete
            // shows the normal buttons again.
            R.id.b_ok -> {
                /* Delete selected schedules */
                selectionMode = false

                lifecycleScope.launch(Dispatchers.Main) {
                    setProgressVisible(true)
                    withContext(Dispatchers.IO) { deleteSchedules(this@AppLockScheduleFragment) }
                    updateButtons()
                    setProgressVisible(false)
                }
            }

            // Leaves selectedSchedules as is; it is cleared the next time Delete enters selection
            // mode.
            R.id.b_cancel -> {
                selectionMode = false
                updateButtons()
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.itemCount)
            }
        }
    }

    private val logger = Logger

    /** Saves the edited or new schedule (position -1) through insertOrUpdateData. */
    private suspend fun insertOrUpdateSchedule(
        position: Int, schedule: AppLockScheduleDao.AppLockSchedule, context: AppLockScheduleFragment
    ) = context.insertOrUpdateData(schedule, position)

    /**
     * Delegates to AppLockScheduleDataLoader built on this fragment; deleteSchedules and onResume
     * both call it after changing or entering the screen.
     */
    private suspend fun loadSchedules(context: AppLockScheduleFragment) = AppLockScheduleDataLoader(context).load()

    /** The bindings from the views found above: bind() finds them again by id. */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAppLockScheduleBinding(
        view: ConstraintLayout, btnAdd: View, btnCancel: View, btnDelete: View, btnOk: View, layoutButtons: View,
        shadowDivider: View, progressBar: View, recyclerView: View, tvNoItems: View, tvTitle: View
    ) = ViewAppLockScheduleBinding.bind(view)

    /**
     * Same pattern as the screen binding: the passed views only prove the ids exist, and bind
     * looks them up again from the root.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    private fun ViewAppLockScheduleItemBinding(
        view: ConstraintLayout, cbSelect: View, ivLogo: View, ivNext: View, tvTime: View, tvWeek: View
    ) = ViewAppLockScheduleItemBinding.bind(view)

    /**
     * These aliases map the btn names used above onto the generated b-prefixed binding fields.
     */
    private val ViewAppLockScheduleBinding.btnAdd get() = bAdd
    private val ViewAppLockScheduleBinding.btnCancel get() = bCancel
    private val ViewAppLockScheduleBinding.btnDelete get() = bDelete
    private val ViewAppLockScheduleBinding.btnOk get() = bOk

    /**
     * Hands the clicked row's binding along with the schedule so the caller can flip its checkbox
     * directly.
     */
    interface OnItemClickListener {
        fun onItemClick(
            view: ViewAppLockScheduleItemBinding, position: Int,
            schedule: AppLockScheduleDao.AppLockSchedule
        )
    }

    /**
     * Inner so rows can read the fragment's selectionMode, weekDayAbbr and getString while
     * binding.
     */
    inner class AppLockScheduleAdapter(
        private val adapterListener: OnItemClickListener
    ) : RecyclerView.Adapter<AppLockScheduleAdapter.ScheduleViewHolder>() {
        /**
         * The single source for item count and for the schedule handed to click listeners.
         */
        val appLockScheduleList = ArrayList<AppLockScheduleDao.AppLockSchedule>()

        inner class ScheduleViewHolder(val binding: ViewAppLockScheduleItemBinding) :
            RecyclerView.ViewHolder(binding.root) {

            init {
                binding.root.setOnClickListener {
                    // A row can be tapped while it is being removed or before layout, when
                    // adapterPosition is NO_POSITION; skipping then avoids indexing the list with
                    // -1.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    adapterListener.onItemClick(
                        view = binding,
                        position = adapterPosition,
                        schedule = appLockScheduleList[adapterPosition]
                    )
                }
            }
        }

        /**
         * Also read by updateButtons to decide whether Delete, OK and Cancel may show.
         */
        override fun getItemCount(): Int {
            return appLockScheduleList.size
        }

        override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
            // from, to and days are unwrapped with !!, so a schedule with any of them null throws
            // while binding.
            val schedule = appLockScheduleList[position]

            // from and to are minutes since midnight, shown on a 12-hour clock. For example, 1080
            // gives hour 18 and minute 0, so the text is "6:00" with the pm string. Hour 12 stays
            // 12 and takes the pm string.
            // Hour 0 shows as 12 with the am string.
            val from = schedule.from!!
            val fromHour: Int = (from / 60)
            val fromMin: Int = (from % 60)
            val fromAmPm = getString(if (fromHour >= 12) R.string.time_pm else R.string.time_am)
            val fromTime = String.format(
                Locale.getDefault(), "%d:%02d %s",
                if (fromHour % 12 == 0) 12 else fromHour % 12, fromMin, fromAmPm
            )

            val to = schedule.to!!
            val toHour: Int = (to / 60)
            val toMin: Int = (to % 60)
            val toAmPm = getString(if (toHour < 12) R.string.time_am else R.string.time_pm)
            val toTime = String.format(
                Locale.getDefault(), "%d:%02d %s",
                if (toHour % 12 == 0) 12 else toHour % 12, toMin, toAmPm
            )

            holder.binding.tvTime.text = "$fromTime-$toTime"

            val activeDays = StringBuilder()
            // Abbreviations are joined with no separator; the default days 1 to 5 append array
            // entries 1 through 5 in list order, and an index outside the array throws.
            for (index in schedule.days!!) activeDays.append(weekDayAbbr[index])
            holder.binding.tvWeek.text = "$activeDays"

            // INVISIBLE keeps the checkbox's space so row text does not shift when selection mode
            // toggles, while the arrow uses GONE.
            holder.binding.cbSelect.visibility = if (selectionMode) View.VISIBLE else View.INVISIBLE
            // Every rebind clears the checkbox, so rows scrolled back into view show unchecked
            // even if their schedule is in selectedSchedules.
            holder.binding.cbSelect.isChecked = false
            holder.binding.ivNext.visibility = if (selectionMode) View.GONE else View.VISIBLE
        }

        /**
         * Rows are inflated with the parent for layout params but not attached, as RecyclerView
         * adds them itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.view_app_lock_schedule_item, parent, false)

            return ScheduleViewHolder(
                binding = ViewAppLockScheduleItemBinding(
                    view = view as ConstraintLayout,
                    cbSelect = view.requireChild(R.id.cb_select),
                    ivLogo = view.requireChild(R.id.iv_logo),
                    ivNext = view.requireChild(R.id.iv_next),
                    tvTime = view.requireChild(R.id.tv_time),
                    tvWeek = view.requireChild(R.id.tv_week)
                )
            )
        }
    }
}

// Opens the schedule editor on this activity.
private fun FragmentActivity.showScheduleDialog(schedule: AppLockScheduleDao.AppLockSchedule, dialogAction: AppDialogs.DialogAction) =
    AppDialogs.showScheduleDialog(this, schedule, dialogAction)
