/*
 * Screen for web protection, which shows a blocked value that is refreshed off the main thread on
 * each resume. The summary row can be tapped only when that value is above zero. The summary row
 * and the settings button both send clicks through the host activity, wrapped in a
 * WebProtectionClickAction, which hands over the web protection service type. The binding exists
 * only between onCreateView and onDestroyView; the other callbacks reach it with !! and so rely on
 * running while the view is alive.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.premium.databinding.ViewWebProtectionMainBinding
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listens to its own views, so the summary row and the settings button share onClick.
 */
class WebProtectionMainFragment :
    AppFragment(),
    View.OnClickListener {
    /**
     * Valid only between onCreateView and onDestroyView; onResume and onViewCreated dereference it
     * with !!.
     */
    private var binding: ViewWebProtectionMainBinding? = null

    /**
     * Looks up each required child by ID before binding and throws NullPointerException naming the
     * missing one. The root must be a ConstraintLayout, or the cast below throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_web_protection_main, container, false)
        val bAction = view.findViewById<AppCompatButton>(R.id.b_settings) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.b_settings))
        val clMain = view.findViewById<ConstraintLayout>(R.id.cl_main) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.cl_main))
        val clTitle = view.findViewById<ConstraintLayout>(R.id.cl_summary) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.cl_summary))
        val ivDivider = view.findViewById<AppCompatImageView>(R.id.iv_divider) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.iv_divider))
        val ivMain = view.findViewById<AppCompatImageView>(R.id.iv_main) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.iv_main))
        val ivMainBackground = view.findViewById<AppCompatImageView>(R.id.iv_main_background) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.iv_main_background))
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.progress_bar))
        val scrollview = view.findViewById<ScrollView>(R.id.scrollView) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.scrollView))
        val tvBlockedTitle = view.findViewById<AppCompatTextView>(R.id.tv_blocked_title) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_blocked_title))
        val tvBlockedValue = view.findViewById<AppCompatTextView>(R.id.tv_blocked_value) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_blocked_value))
        val tvDescriptionTitle = view.findViewById<AppCompatTextView>(R.id.tv_description_title) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_description_title))
        val tvDescriptionValue = view.findViewById<AppCompatTextView>(R.id.tv_description_value) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_description_value))
        val tvDetails = view.findViewById<AppCompatTextView>(R.id.tv_details) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_details))
        val tvTitle = view.findViewById<AppCompatTextView>(R.id.tv_title) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_title))
        val root = view as ConstraintLayout
        binding = ViewWebProtectionMainBinding.bind(root)
        return root
    }

    /**
     * Clearing the binding lets the old view hierarchy be released while the fragment itself lives
     * on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Shows the progress bar while WebProtectionCountLoader() runs on the IO dispatcher. The
        // coroutine belongs to the view lifecycle and stops if the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            binding!!.progressBar.visibility = View.VISIBLE
            val count = withContext(Dispatchers.IO) {
                WebProtectionCountLoader()
            }
            binding!!.tvBlockedValue.text = count.toString()
            // Runs after onViewCreated set the listener, so this decides whether summary taps
            // arrive: only when the value is above zero.
            binding!!.clSummary.isClickable = (count > 0)
            binding!!.progressBar.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Joined with no separator, so any spacing has to come from the string resources.
        val text = "${getString(R.string.app_permission_accessibility_desc)}${getString(R.string.safebrowsing_webprotection_main_description)}"
        binding!!.tvDescriptionValue.text = text
        binding!!.clSummary.setOnClickListener(this)
        binding!!.bSettings.setOnClickListener(this)
    }

    /**
     * Requires a DialogHostActivity host; the clicked view is passed on inside
     * WebProtectionClickAction.
     */
    override fun onClick(clickedView: View) {
        (requireActivity() as DialogHostActivity).runCallback(WebProtectionClickAction(clickedView, this))
    }
}
