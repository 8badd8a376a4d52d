/*
 * Shows the web protection whitelist as a list of URLs, each with the time it was added, and lets
 * the user tick entries and confirm a delete. onResume and the OK button each pass this fragment
 * to a worker call on the IO dispatcher while a spinner shows, then refresh the buttons. editMode
 * drives both the button row and the per-row checkboxes. Every change to editMode is followed by
 * updateButtons, and the delete and cancel buttons also rebind every row. selectedItems collects
 * the entries ticked in edit mode.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist
import com.ralsavo.sd3prj.premium.databinding.ViewWebProtectionWhitelistBinding
import com.ralsavo.sd3prj.premium.databinding.ViewWebProtectionWhitelistItemBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebProtectionWhiteListFragment : AppFragment(), OnClickListener {
    /**
     * Non-null only between onCreateView and onDestroyView. Every !! on it assumes the view
     * exists, so code that runs after the view is destroyed must not reach those lines.
     */
    var binding: ViewWebProtectionWhitelistBinding? = null
        private set
    lateinit var contentAdapter: WhitelistAdapter
    /**
     * True while the user is picking entries to delete. The delete button sets it, and OK and
     * cancel clear it.
     */
    private var editMode: Boolean = false
    /**
     * Holds the ticked data items rather than their positions. It is emptied each time edit mode
     * starts and is left as it is by OK and cancel.
     */
    val selectedItems = mutableListOf<WebProtectionWhitelist>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ViewWebProtectionWhitelistBinding.bind(
            inflater.inflate(R.layout.view_web_protection_whitelist, container, false)
        )
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    /**
     * Runs on every resume, so the IO step repeats each time the user returns to the screen.
     * updateButtons comes last so that the delete button's visibility reflects the item count
     * after that step.
     */
    override fun onResume() {
        super.onResume()

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            setLoading(true)
            withContext(Dispatchers.IO) {
                WebProtectionLoadDataCoroutine(this@WebProtectionWhiteListFragment)
            }
            setLoading(false)
            updateButtons()
        }
    }

    override fun onPause() {
        super.onPause()

        // Hides the spinner. The coroutine started in onResume is tied to the view lifecycle
        // rather than to pause, so it may still finish and call setLoading again.
        setLoading(false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Built here rather than in onCreateView because binding must already be set when the
        // adapter is attached.
        contentAdapter =
            WhitelistAdapter(object : OnItemClickListener {
                override fun onItemClick(
                    view: ViewWebProtectionWhitelistItemBinding,
                    position: Int,
                    item: WebProtectionWhitelist
                ) {
                    Logger.log("[$position][$item]")

                    if (editMode) {// Click on the large item area
                        // Outside edit mode a click is only logged. In edit mode the checkbox
                        // flips and the item is added to or removed from selectedItems, so a
                        // second click on the same row undoes the first.
                        view.cbSelect.isChecked = !view.cbSelect.isChecked

                        if (selectedItems.contains(item)) {
                            selectedItems.remove(item)
                        } else {
                            selectedItems.add(item)
                        }
                    }
                }
            })
        binding!!.recyclerView.adapter = contentAdapter

        binding!!.bDelete.setOnClickListener(this)
        binding!!.bCancel.setOnClickListener(this)
        binding!!.bOk.setOnClickListener(this)
    }

    private fun setLoading(value: Boolean) {
        binding!!.progressBar.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Delete shows only outside edit mode and only when there is at least one row; cancel and OK
     * show only in edit mode. For example, with three rows and edit mode off, delete is visible
     * and cancel and OK are gone.
     */
    fun updateButtons() {
        binding!!.bDelete.visibility = if (editMode) {
            View.GONE
        } else {
            if (contentAdapter.getItemCount() == 0) View.GONE else View.VISIBLE
        }
        binding!!.bCancel.visibility =
            if (editMode) View.VISIBLE else View.GONE
        binding!!.bOk.visibility =
            if (editMode) View.VISIBLE else View.GONE
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.b_delete -> {// Delete/Edit
                // Rows are rebound so that each shows its checkbox, unticked because
                // onBindViewHolder resets it. The selection is then emptied to match.
                editMode = true

                updateButtons()
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.getItemCount())// Refresh the layout
                selectedItems.clear()
            }

            R.id.b_ok -> {
                // Edit mode is cleared before the IO step, so the final updateButtons shows delete
                // again if rows remain. This branch does not rebind the rows itself and keeps
                // selectedItems.
                editMode = false

                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    setLoading(true)
                    withContext(Dispatchers.IO) {
                        WebProtectionDeleteDataCoroutine(this@WebProtectionWhiteListFragment)
                    }
                    setLoading(false)
                    updateButtons()
                }
            }

            R.id.b_cancel -> {
                // Leaves edit mode and rebinds every row to hide the checkboxes. selectedItems is
                // not cleared here; it is cleared on the next entry to edit mode.
                editMode = false

                updateButtons()
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.getItemCount())// Refresh the layout
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(
            view: ViewWebProtectionWhitelistItemBinding,
            position: Int,
            item: WebProtectionWhitelist
        )
    }

    /**
     * Declared inner so that binding can read editMode and use the fragment's context and string
     * resources.
     */
    inner class WhitelistAdapter(
        private val listener: OnItemClickListener
    ) : RecyclerView.Adapter<WhitelistAdapter.WhitelistViewHolder>() {
        val webProtectionWhitelists: MutableList<WebProtectionWhitelist> = mutableListOf()

        override fun getItemCount(): Int {
            return webProtectionWhitelists.size
        }

        override fun onBindViewHolder(
            holder: WhitelistViewHolder,
            position: Int
        ) {
            webProtectionWhitelists[position]
                .let { item ->
                    holder.binding.tvUrl.text = item.url
                    // item.time is taken as epoch milliseconds and shown in the device's time zone
                    // and locale. A new formatter is created on each bind.
                    holder.binding.tvTime.text =
                        getString(
                            R.string.safebrowsing_webprotection_settings_whitelist_add,
                            SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(
                                Date(
                                    item.time
                                )
                            )
                        )

                    // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout
                    // does not shift between modes.
                    holder.binding.cbSelect.visibility =
                        if (editMode) View.VISIBLE else View.INVISIBLE
                    // Always unticked on bind, so a recycled view does not carry a tick over from
                    // another item.
                    holder.binding.cbSelect.isChecked = false
                }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): WhitelistViewHolder {// Use binding to set the View
            return WhitelistViewHolder(
                ViewWebProtectionWhitelistItemBinding.bind(
                    LayoutInflater.from(requireContext())
                        .inflate(R.layout.view_web_protection_whitelist_item, parent, false)
                )
            )
        }

        inner class WhitelistViewHolder(
            val binding: ViewWebProtectionWhitelistItemBinding
        ) : RecyclerView.ViewHolder(binding.root) {
            /**
             * The listener is set once per holder, and the position is looked up at click time
             * because the holder may since have been rebound or removed.
             */
            init {
                // item layout click event
                binding.root.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        /*
                         * adapterPosition could be no longer available See
                         * [RecyclerView.ViewHolder.getAdapterPosition]
                         */
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return
                        }

                        listener.onItemClick(binding, adapterPosition, webProtectionWhitelists[adapterPosition])
                    }
                })
            }
        }
    }

    companion object {
        private const val IDLE_STATE = 0
    }
}
