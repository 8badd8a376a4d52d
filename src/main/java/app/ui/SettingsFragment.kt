package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.coroutineScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.callback.CreateDocumentCallback
import app.callback.MultiCallback
import app.dialog.DeviceUtils
import util.Analytics as SharedPrefs
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.view.LionicPreference
import com.google.android.material.snackbar.Snackbar
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar
import com.ralsavo.sd3prj.security.api.Cloud

class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {

    /**
     * updateUi treats a non-null value as logged in and a null value as logged out.
     */
    @JvmField var credential: CredentialLionic? = CredentialLionic.getInstance()
    private var accountPreference: LionicPreference? = null

    /**
     * Held so that onStop can dismiss the indefinite snackbar; each new show replaces the
     * reference without dismissing the previous snackbar.
     */
    private var snackbar: Snackbar? = null
    /**
     * The result is ignored; every return runs LionicCredentialLambda with this fragment.
     */
    @JvmField val contentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { LionicCredentialLambda(this)() }
    /**
     * The picked document comes back to CreateDocumentCallback, built with code 8 and this
     * fragment.
     */
    private val createDocumentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CreateDocumentCallback(8, this))

    /**
     * Counts contact taps since the last export; it is kept only in this instance, so a new
     * fragment starts again at zero.
     */
    var contactTapCount = 0

    override fun onResume() {
        super.onResume()
        updateUi()
    }

    override fun onStop() {
        super.onStop()

        if (snackbar != null) {
            snackbar!!.dismiss()
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        when (preference.key) {
            "p_security_password" -> {
                // Reads the stored general setting, defaulting to false, and passes it to
                // ConfirmedDialogAction; the host activity must be a DialogHostActivity or the
                // cast throws.
                val enabled = SharedPrefs.get(false, "GeneralSPSet", "GeneralCategory") as Boolean
                (requireActivity() as DialogHostActivity).toggleGeneralDialog(ConfirmedDialogAction(enabled, this))
            }

            "p_terms_of_use" ->  {
                val intent = Intent(Intent.ACTION_VIEW)
                // The address passes through Cloud.url before it is parsed.
                intent.data = Uri.parse(Cloud.url("https://www.vendor.example/terms-of-use/"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }

            "p_privacy_policy" ->  {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(Cloud.url("https://www.vendor.example/privacy-policy/"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }

            "p_contact_us" ->  {
                // Tapping more than five times exports the log.
                if (contactTapCount > 4) {
                    // Resetting to zero means the next export again needs six taps: five taps
                    // raise the count to 5, and the sixth passes the check.
                    contactTapCount = 0
                    // DocumentsContract.EXTRA_INITIAL_URI exists only from API 26 (O), so older
                    // devices skip the picker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val createDocumentIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                        createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        createDocumentIntent.type = "text/plain"
                        createDocumentIntent.putExtra(Intent.EXTRA_TITLE, "vendor-security.txt")
                        createDocumentIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "")
                        // The chosen document's result reaches CreateDocumentCallback, which
                        // handles the write.
                        createDocumentLauncher.launch(createDocumentIntent)
                    } else {
                        var outputStream: FileOutputStream
                        // Older devices write to a fixed name in the app-specific external
                        // Documents directory, replacing any earlier export.
                        val file = File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vendor-security.txt")
                        outputStream = FileOutputStream(file)

                        exportLog(outputStream)
                    }
                } else {
                    contactTapCount++
                    lifecycle.coroutineScope.launch(Dispatchers.IO) {
                        withContext(Dispatchers.Main) {
                            snackbar = Snackbar.make(requireView(), getString(R.string.app_about_copyright, Calendar.getInstance()[Calendar.YEAR].toString()).replace("\n", " "), Snackbar.LENGTH_INDEFINITE)
                            val sbView = snackbar!!.getView()
                            val textView = sbView.findViewById<View>(R.id.snackbar_text) as TextView
                            textView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.accent))
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                            sbView.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.transparent))
                            snackbar!!.show()
                        }
                    }
                }
            }
        }

        // Returns false for every key, so the click is reported as not consumed.
        return false
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_app_settings, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        accountPreference = findPreference<LionicPreference>("p_account")
        // The account entry's button goes to ToolbarClickListener with code 0 rather than to
        // onPreferenceClick.
        accountPreference?.buttonClickListener = ToolbarClickListener(0, this)

        findPreference<Preference>("p_security_password")?.setOnPreferenceClickListener(this)
        findPreference<Preference>("p_terms_of_use")?.onPreferenceClickListener = this
        findPreference<Preference>("p_privacy_policy")?.onPreferenceClickListener = this

        val contactUsPreference = findPreference<Preference>("p_contact_us")
        if (contactUsPreference != null) {
            contactUsPreference.onPreferenceClickListener = this
            // The summary puts the email, phone, fax and web strings on separate lines, with no
            // trailing newline.
            contactUsPreference.summary = StringBuilder()
                .append(getString(R.string.app_about_email)).append("\n")
                .append(getString(R.string.app_about_phone)).append("\n")
                .append(getString(R.string.app_about_fax)).append("\n")
                .append(getString(R.string.app_about_web)).toString()
        }

        val versionPreference = findPreference<Preference>("p_version")
        if (versionPreference != null) {
            versionPreference.summary = StringBuilder("v5.1.0-1021 (")
                .append(getString(R.string.app_brand)).append(" pro)\n\n\n").toString()
        }
    }

    /**
     * Copies files/log/lionic-security.txt into outputStream. If the directory or the file is
     * missing, nothing is written and no toast appears; any exception is only printed.
     */
    fun exportLog(outputStream: OutputStream) {
        try {
            val logDirectory = File(requireActivity().filesDir, "log")
            if (logDirectory.exists()) {
                val logFile = File(logDirectory, "lionic-security.txt")
                if (logFile.exists()) {
                    DeviceUtils.copyStream(FileInputStream(logFile), outputStream)
                    // The toast appears only after copyStream returns without throwing.
                    Toast.makeText(requireContext(), "The log is exported.", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Updates the account preference and shows the copyright snackbar.
     */
    fun updateUi() {
        // Login state depends only on whether credential is non-null.
        val isLogin = (credential != null)

        if (accountPreference != null) {
            accountPreference!!.buttonText = getString(if (isLogin) R.string.app_account_logout else R.string.app_account_login)
            accountPreference!!.notifyChanged()
        }

        if (accountPreference != null) {
            // When logged in, the uid is shown, falling back to the not-logged-in text if
            // credential or its uid is null.
            accountPreference!!.summaryText = if (isLogin) credential?.uid ?: getString(R.string.app_function_status_not_logged_in) else getString(R.string.app_function_status_not_logged_in)
            accountPreference!!.notifyChanged()
        }

        // view is null outside the view's lifetime; in that case only the preference is refreshed
        // and no snackbar is shown.
        val view = view
        if (view != null) {
            snackbar = Snackbar.make(view, getString(R.string.app_about_copyright,
                Calendar.getInstance().get(Calendar.YEAR).toString()).replace("\n", " "), Snackbar.LENGTH_INDEFINITE)
            val sbView = snackbar!!.view;

            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.accent))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            sbView.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.transparent))

            snackbar!!.show()
        }
    }

}
