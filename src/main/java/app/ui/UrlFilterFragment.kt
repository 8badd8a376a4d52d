/*
 * Entry screen that leads to the URL filter settings, gated on the accessibility service. Its
 * button asks the host activity, through runCallback and onServiceReady, to prepare the URL_FILTER
 * service with a MainActionCallback. checkAccessibilityAndOpen either replaces this screen with
 * UrlFilterSettingsFragment or shows a warning and offers the system accessibility settings. The
 * return from those settings is handled by MultiCallback with code 15. The view binding exists
 * only between onCreateView and onDestroyView.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import app.callback.MultiCallback
import com.ralsavo.sd3prj.premium.databinding.ViewUrlFilterMainBinding
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License
import com.ralsavo.sd3prj.premium.R

class UrlFilterFragment : AppFragment(), View.OnClickListener {

    /**
     * Cleared in onDestroyView so that the fragment keeps no views after they are destroyed.
     */
    private var binding: ViewUrlFilterMainBinding? = null

    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MultiCallback(15, this)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ViewUrlFilterMainBinding.inflate(inflater, container, false)
        this.binding = binding

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The `!!` relies on onCreateView having set the binding before this runs.
        val binding:ViewUrlFilterMainBinding = binding!!
        binding.button.setOnClickListener(this)
    }

    fun checkAccessibilityAndOpen() {
        // Check if accessibility is enabled.
        if (DeviceUtils.isAccessibilityServiceEnabled()) {
            replaceFragment(UrlFilterSettingsFragment(), true)
        } else {
            // Ask the user to enable the accessibility service.
            AppDialogs.showMessageResDialog(requireActivity(), R.string.safebrowsing_urlfilter_main_warning, true, object : AppDialogs.DialogAction {
                override fun onResult(vararg result: Any?) {
                    // Only the positive button acts; any other result closes the dialog with no
                    // further step.
                    if (result[0] == DialogInterface.BUTTON_POSITIVE) {
                        // Open accessibility settings so the user can enable the service.
                        settingsLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        // The toast is shown right after the settings screen is launched, asking
                        // the user to enable the feature for this app.
                        Toast.makeText(requireActivity(), getString(R.string.general_enable_feature, getString(R.string.app_name)), Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
    }

    override fun onClick(view: View?) {
        (requireActivity() as DialogHostActivity).runCallback { (requireActivity() as DialogHostActivity).onServiceReady(License.ServiceType.URL_FILTER, MainActionCallback(this)) }
    }

    companion object {
        const val initialState = 0
    }
}
