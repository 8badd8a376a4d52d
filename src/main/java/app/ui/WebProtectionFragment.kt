/*
 * A web protection settings screen whose switches are stored in the "SafeBrowsingCategory"
 * preferences file and trigger actions: starting or stopping LCVpnService, asking for VPN
 * permission, prompting for accessibility access and opening the whitelist screen. On each resume,
 * syncPreferenceStates rewrites the stored VPN and malicious-category flags to false when the VPN
 * interface or the accessibility service is not active. vpnRequested can exempt one resume from
 * the VPN check.
 */
package app.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import app.callback.ForwardingCallback
import app.callback.MultiCallback
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import logger.Logger
import util.Analytics
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.service.LCVpnService
import java.net.NetworkInterface
import java.util.Collections

class WebProtectionFragment : PreferenceFragmentCompat(),
	Preference.OnPreferenceChangeListener,
	Preference.OnPreferenceClickListener
{

	var vpnPreference: SwitchPreference? = null

	var maliciousPreference: CheckBoxPreference? = null

	// While this is false, the next syncPreferenceStates counts the VPN as up without looking for
	// an interface and then sets it back to true. The exemption therefore lasts for a single
	// resume.
	var vpnRequested = true

	// Holds the intent from VpnService.prepare when VPN consent has not been granted yet. The
	// result is handed to ForwardingCallback together with this fragment.
	val vpnPermissionLauncher = registerForActivityResult(
		StartActivityForResult(),
		ForwardingCallback(17, this)
	)

	// Both launchers are registered as fields, which registerForActivityResult requires before the
	// fragment reaches the started state.
	val accessibilityLauncher = registerForActivityResult(
		StartActivityForResult(),
		MultiCallback(16, this)
	)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// findPreference returns null when a key is missing from the XML, and the safe calls then
		// skip attaching the listener.
		vpnPreference = findPreference("SafeBrowsingWebProtectionEnable")
		vpnPreference?.onPreferenceChangeListener = this

		findPreference<CheckBoxPreference>("SafeBrowsingWebProtectionCategoryAdult")?.onPreferenceChangeListener = this

		maliciousPreference = findPreference("SafeBrowsingWebProtectionCategoryMalicious")
		maliciousPreference?.onPreferenceChangeListener = this

		findPreference<CheckBoxPreference>("SafeBrowsingWebProtectionCategoryGames")?.onPreferenceChangeListener = this

		findPreference<CheckBoxPreference>("SafeBrowsingWebProtectionCategoryShopping")?.onPreferenceChangeListener = this

		findPreference<CheckBoxPreference>("SafeBrowsingWebProtectionCategorySocial")?.onPreferenceChangeListener = this

		findPreference<CheckBoxPreference>("SafeBrowsingWebProtectionCategoryVideo")?.onPreferenceChangeListener = this

		// The whitelist entry gets a click listener instead of a change listener, so
		// onPreferenceClick handles only this one.
		findPreference<Preference>("SafeBrowsingWebProtectionWhitelist")?.onPreferenceClickListener = this
	}

	// The file name must be set before setPreferencesFromResource. Otherwise the inflated
	// preferences bind to the default shared preferences.
	override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
		// The values live where the rest of the code reads them
		preferenceManager.sharedPreferencesName = "SafeBrowsingCategory"
		setPreferencesFromResource(R.xml.preference_web_protection_settings, rootKey)
	}

	override fun onResume() {
		super.onResume()
		syncPreferenceStates()
	}

	private fun syncPreferenceStates() {
		// A running VPN shows up as a "tun" network interface
		val hasTunInterface = run {
			var found = false
			// return@run leaves the whole run block with true at the first matching name. The
			// final false is reached only when no interface name contains "tun".
			Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { nif ->
				if (nif.name.contains("tun")) {
					found = true
					return@run found
				}
			}
			false
		}

		// Example: with no tun interface and vpnRequested true, vpnStatus is false, so a stored
		// true is overwritten with false and the switch is unchecked.
		val vpnStatus = hasTunInterface || !vpnRequested
		if (!vpnRequested) {
			vpnRequested = true
		}
		// The as Boolean cast throws if the value read back is not a Boolean.
		val vpnSetting = Analytics.get(false, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory") as Boolean
		Logger.log("VPN status = $vpnStatus, configure = $vpnSetting")
		Analytics.put(vpnSetting and vpnStatus, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory")
		vpnPreference?.isChecked = vpnSetting and vpnStatus
		// The malicious category follows the same pattern, gated by the accessibility service
		// instead of the VPN interface.
		val isAccessibilityServiceEnabled = DeviceUtils.isAccessibilityServiceEnabled()
		val maliciousSetting = Analytics.get(false, "SafeBrowsingWebProtectionCategoryMalicious", "SafeBrowsingCategory") as Boolean
		Logger.log("Malicious status = $isAccessibilityServiceEnabled, configure = $maliciousSetting")
		Analytics.put(maliciousSetting and isAccessibilityServiceEnabled, "SafeBrowsingWebProtectionCategoryMalicious", "SafeBrowsingCategory")
		maliciousPreference?.isChecked = maliciousSetting and isAccessibilityServiceEnabled
	}

	override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
		// Every preference given this listener is a checkbox or a switch, so newValue is a
		// Boolean. The value is stored before any check runs.
		val v = newValue as Boolean
		Analytics.put(v, preference.key, "SafeBrowsingCategory")
		if (preference.key == "SafeBrowsingWebProtectionEnable") {
			if (v) {
				var alwaysOnVpn: String? = null
				try {
					alwaysOnVpn = Settings.Secure.getString(
						LCApplication.getInstance().contentResolver,
						"always_on_vpn_app"
					)
				} catch (e: Exception) {
					e.printStackTrace()
				}
				Logger.log("Always on = $alwaysOnVpn")
				// An always-on VPN set for another package is reported in a dialog and a toast.
				// The stored flag is reset, and returning false keeps the switch off. An empty or
				// unreadable setting lets the request continue.
				if (!TextUtils.isEmpty(alwaysOnVpn) && LCApplication.getInstance().packageName != alwaysOnVpn) {
					Analytics.put(
						false,
						preference.key,
						"SafeBrowsingCategory"
					)
					AppDialogs.showMessageResDialog(
						requireActivity(),
						R.string.app_issue_vpn_always_on,
						true,
						VpnSettingsCallback(this)
					)
					Toast.makeText(context, R.string.app_issue_vpn_always_on, Toast.LENGTH_LONG).show()
					return false
				}
				// prepare returns null when consent already exists, so the service is started
				// directly. Otherwise the system consent screen is launched.
				val prepare = VpnService.prepare(LCApplication.getInstance().applicationContext)
				if (prepare == null) {
					val context = requireContext()
					val intent = Intent(context, LCVpnService::class.java)
					intent.putExtra("Command", LCVpnService.VpnCommand.START)
					intent.putExtra("Reason", "UI")
					ContextCompat.startForegroundService(context, intent)
				} else {
					vpnPermissionLauncher.launch(prepare)
				}
			} else {
				LCVpnService.VpnCommandSender.stop(requireContext(), "UI")
			}
		} else if (preference.key == "SafeBrowsingWebProtectionCategoryMalicious"
			&& v
			&& !DeviceUtils.isAccessibilityServiceEnabled()) {
			// Returning true below still stores the checked state. If access is still missing at
			// the next resume, syncPreferenceStates clears it.
			AppDialogs.showMessageResDialog(
				requireActivity(),
				R.string.app_permission_accessibility_desc,
				true,
				AccessibilityToggleCallback(this)
			)
		}
		return true
	}

	// Only the whitelist entry uses this listener. add keeps this screen underneath, and the back
	// stack entry lets Back remove the whitelist.
	override fun onPreferenceClick(preference: Preference): Boolean {
		val webProtectionWhitelistFragment = WebProtectionWhiteListFragment()
		val fragmentManager = parentFragmentManager
		val transaction = fragmentManager.beginTransaction()
		transaction.add(
			R.id.fl_content,
			webProtectionWhitelistFragment,
			WebProtectionWhiteListFragment::class.java.name
		)
		transaction.addToBackStack(WebProtectionWhiteListFragment::class.java.name)
		transaction.commit()
		return true
	}

	companion object {

		val DEFAULT_VALUE = 0
	}
}
