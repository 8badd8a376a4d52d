/*
 * Settings screen for the URL filter categories, backed by the "SafeBrowsingCategory" preferences.
 * Each category checkbox change is stored under its own key through Analytics.put. The change is
 * also folded into a comma-separated flag string under "SafeBrowsingUrlFilterBlock", with one
 * position per category. The email preference opens AppDialogs.showEmailDialog with a
 * RefreshCallback. Its summary shows set or not set and is refreshed on every resume.
 * emailPreference is captured in onViewCreated, which runs before onResume needs it.
 */
package app.ui

import android.os.Bundle
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import util.Analytics
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R

class UrlFilterSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    var emailPreference: Preference? = null

    override fun onResume() {
        super.onResume()
        updateEmailSummary()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The report checkbox also goes through onPreferenceChange. Its key falls to the else
        // branch there, so toggling it writes position 0 of the flag string.
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterReport")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategoryAlcohol")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategoryGambling")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategoryGame")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategoryViolence")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategoryPorn")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategorySocialNetwork")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategoryVideoStream")?.onPreferenceChangeListener = this
        findPreference<CheckBoxPreference>("SafeBrowsingUrlFilterCategoryMalicious")?.onPreferenceChangeListener = this
        val email = findPreference<Preference>("SafeBrowsingUrlFilterEmail")
        email?.onPreferenceClickListener = this
        emailPreference = email
    }

    /**
     * Returns true for any preference, which marks the click as handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (preference.key == "SafeBrowsingUrlFilterEmail") {
            AppDialogs.showEmailDialog(RefreshCallback(this), requireActivity())
        }
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // The cast holds because only CheckBoxPreferences are given this listener in
        // onViewCreated.
        val value = newValue as Boolean
        Analytics.put(value, preference.key, "SafeBrowsingCategory")
        // The default has nine entries, at positions 0 to 8, with only position 5 (Malicious) on.
        // For example, turning Gambling on with nothing stored gives index 2 and the result
        // "0,0,1,0,0,1,0,0,0".
        val categories: MutableList<String> = (
            Analytics.get(
                /* defaultValue = */
                "0,0,0,0,0,1,0,0,0",
                /* key = */
                "SafeBrowsingUrlFilterBlock",
                /* category = */
                "SafeBrowsingCategory"
            ) as String
        ).split(",").toMutableList()

        // Positions follow this mapping, not the declaration order above. Positions 1 to 8 are the
        // categories, and 0 is used for any other key.
        val index = when (preference.key) {
            "SafeBrowsingUrlFilterCategoryAlcohol" -> 1
            "SafeBrowsingUrlFilterCategoryGame" -> 3
            "SafeBrowsingUrlFilterCategoryPorn" -> 6
            "SafeBrowsingUrlFilterCategorySocialNetwork" -> 7
            "SafeBrowsingUrlFilterCategoryViolence" -> 4
            "SafeBrowsingUrlFilterCategoryMalicious" -> 5
            "SafeBrowsingUrlFilterCategoryVideoStream" -> 8
            "SafeBrowsingUrlFilterCategoryGambling" -> 2
            else -> 0
        }
        // The stored string must have an entry at index. A shorter list throws here.
        categories[index] = if (value) "1" else "0"
        Analytics.put(
            /* value = */
            categories.joinToString(","),
            /* key = */
            "SafeBrowsingUrlFilterBlock", category = "SafeBrowsingCategory"
        )
        // Returning true accepts the change, so the checkbox also persists its own value.
        return true
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // The checkboxes keep their values where the filter reads them.
        preferenceManager.sharedPreferencesName = "SafeBrowsingCategory"
        setPreferencesFromResource(R.xml.preference_url_filter_settings, rootKey)
    }

    fun updateEmailSummary() {
        val email = Analytics.get(null, "SafeBrowsingUrlFilterEmail", "SafeBrowsingCategory") as String?
        val preference = emailPreference!!
        // A null or empty email gives the "not set" text. Any other value gives "set".
        preference.summary = preference.context.getString(if (email.isNullOrEmpty()) R.string.general_not_set else R.string.general_set)
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
