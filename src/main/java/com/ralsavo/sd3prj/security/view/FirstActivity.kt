/*
 * Runs the first startup screen: it shows the app version and an agree link, then each build
 * flavor prepares its own dependencies before a network check and a Play update lookup. The
 * version check, its dialog and the agree button all continue through navigateNext, which runs
 * InitSequenceCoroutine on the main thread. Public wrappers let that startup code reach the
 * private signature download and the navigation step. checkNotificationPermission sends the user
 * to the flavor's main screen, or to a login web view when no valid credential exists, and
 * finishes this activity each time. binding is shared state: it is null after onDestroy, and the
 * signature callback checks it before it touches the progress bar.
 */
package com.ralsavo.sd3prj.security.view

import util.Analytics
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.ui.DialogHostActivity
import app.ui.InitSequenceCoroutine
import app.ui.MainFetActivity
import app.ui.MainFreeActivity
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIListener
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.api.AvResult
import com.ralsavo.sd3prj.security.billing.BillingClientLifecycle
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.service.LCNotificationListenerService
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import antivirus.database.AvScanEngine
import app.license.LicenseViewModel as BillingViewModel
import com.ralsavo.sd3prj.premium.databinding.ViewFirstBinding
import w3.ReleaseNoteData
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.ralsavo.sd3prj.security.api.Cloud

class FirstActivity : DialogHostActivity() {

    companion object {
        /**
         * If the target activity is already in the task, the activities above it are removed, so
         * each screen started here does not pile onto the startup stack.
         */
        const val defaultFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP

        @JvmStatic
        fun showInitialLoading(activity: FirstActivity) {

            // Hides the description and agree button and shows the progress bar while startup goes
            // on; binding must still be set, since !! throws once onDestroy has cleared it.
            with (activity.binding!!) {
                tvVersion.visibility = View.VISIBLE
                tvDesc.visibility = View.GONE
                tvAgree.visibility = View.GONE
                pbUpdate.visibility = View.VISIBLE
            }

            // Records that the privacy policy was accepted, under the SpfsCategory preferences.
            Analytics.setPreference(true, "SpfsPrivacyPolicy", "SpfsCategory")
            activity.navigateNext()
        }

        @JvmStatic
        fun handleVersionCheck(activity: FirstActivity, result: AppUpdateInfo) {
            Logger.log("App version current = ${BuildConfig.VERSION_CODE}, new = ${result.availableVersionCode()}")

            // The dialog shows only when the store reports a version and it differs from the
            // build's: build 12 with store 13 prompts, while store 0 or store 12 goes straight on.
            if (result.availableVersionCode() > 0 && BuildConfig.VERSION_CODE != result.availableVersionCode()) {
                AppDialogs.showMessageResDialog(activity,
                    R.string.app_new_version_desc,
                    false,
                    object : AppDialogs.DialogAction {
                        override fun onResult(vararg args: Any?) {
                            // Positive opens the store listing and ends this activity; any other
                            // button continues startup.
                            if (args.firstOrNull() == DialogInterface.BUTTON_POSITIVE) {
                                activity.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.packageName)))
                                activity.finish()
                            } else {
                                activity.navigateNext()
                            }
                        }
                    })
            } else {
                activity.navigateNext()
            }
        }

        @JvmStatic
        fun handleVersionError(activity: FirstActivity, e: Exception) {
            // A failed update lookup does not block startup.
            e.printStackTrace()
            activity.navigateNext()
        }

        /**
         * Returns true when a signature is already installed, or when a new one was downloaded,
         * saved to the private file avraw and loaded by the engine; it returns false on any
         * failure. Once the load has been tried, the file is deleted whatever the outcome.
         */
        private suspend fun checkAntivirusSignature(activity: FirstActivity) : Boolean {
            val preVersion = Analytics.getPreference(
                "0000000000",
                "AntivirusScanSigPreVersion",
                "AntivirusCategory") as String
            // The previous-version key holds its default until a successful load writes a real
            // version, so any other value skips the download.
            if (preVersion != "0000000000") {
                // The latest signature has been downloaded and installed.
                return true
            }

            // The callback sets this to false on a failed download or a failed write, and the code
            // reads it after getSignature returns.
            var resultReturn = true

            val callback = object : APIListener {

                override fun onResult(vararg args: Any?) {
                    // Results that arrive after onDestroy, or that carry no payload, are ignored.
                    activity.binding ?: return
                    args[0] ?: return

                    when (args[0]) {
                        is AvResult.Exist -> {
                            activity.binding!!.run {
                                pbUpdate.progress = 100
                            }
                        }
                        is AvResult.Failed -> {
                            Logger.log("Signature: ${args[0]}")
                            resultReturn = false
                        }
                        is AvResult.Succeed -> {

                            with (activity.binding!!.pbUpdate) {
                                // Each downloaded part adds 20 without passing 100: from 80 the
                                // bar reaches 100, and from 90 it stays at 90.
                                if (progress+20 <= 100) {
                                    progress += 20
                                }
                            }

                            (args[0] as AvResult.Succeed).content?.apply {
                                // content holds the payload bytes; writing replaces any earlier
                                // avraw.
                                var writer: FileOutputStream? = null

                                val file = File(activity.filesDir, "avraw")

                                // write decrypted raw signature to local path
                                try {
                                    writer = FileOutputStream(file)
                                    writer.write(this)
                                }
                                catch (e: Exception) {
                                    e.printStackTrace()

                                    resultReturn = false
                                }
                                finally {
                                    // Closing in finally releases the file even when the write
                                    // throws.
                                    writer?.flush()
                                    writer?.close()

                                    Logger.log("Save signature to local raw result: $resultReturn, file: $file")
                                }
                            }
                        }
                        AvResult.Waiting -> {
                            with (activity.binding!!.pbUpdate) {
                                // Waiting steps by 10 but stays below 100, which leaves the full
                                // bar for a finished load: 80 becomes 90, and 90 stays 90.
                                if (progress+10 < 100) {
                                    progress += 10
                                }
                            }
                        }
                    }
                }
            }

            val version = APIService.getSignature(preVersion, callback) as String?
            Logger.log("Signature version: Pre = $preVersion, New = $version")

            // No version, or the default one, means the service has nothing new to install.
            if (version.isNullOrEmpty() || version == "0000000000") {
                return false
            }
            // A failed download or save leaves nothing to load
            if (!resultReturn) return false

            try {
                // openFileInput reads the avraw the callback wrote; if it was never written, the
                // FileNotFoundException branch returns false.
                val isAntivirusInitialOK = AvScanEngine.getInstance(activity)
                    .loadDatabase(activity.openFileInput("avraw"))
                if (isAntivirusInitialOK) {
                    val newVersion = Analytics.getPreference(
                        "0000000000",
                        "AntivirusScanSigNewVersion",
                        "AntivirusCategory") as String
                    // The value under AntivirusScanSigNewVersion is copied to the previous-version
                    // key, so later starts take the early return.
                    Analytics.setPreference(newVersion, "AntivirusScanSigPreVersion", "AntivirusCategory")
                    // Records the time of this load as local time in yyyy/MM/dd HH:mm:ss.
                    val current = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(
                        Date(System.currentTimeMillis()))
                    Analytics.setPreference(current, "AntivirusScanUpdateLastCheck", "AntivirusCategory")
                    activity.binding!!.pbUpdate.progress = 100
                    return true
                }
                return false
            }
            catch (e: FileNotFoundException) {
                e.printStackTrace()
                return false
            }
            finally {
                // Removes the raw signature once the engine has read it or failed to.
                File(activity.filesDir, "avraw").delete()
            }
        }

        /** Startup goes on, as after the agree button or the version check. */
        @JvmStatic
        fun proceedToNext(activity: FirstActivity) = activity.navigateNext()
    }

    var firestoreHolder: ReleaseNoteData? = null
    var binding: ViewFirstBinding? = null
    /**
     * This is registered at construction, because the result API needs registration before the
     * activity starts; on return from the notification settings, the permission is checked again.
     */
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        checkNotificationPermission()
    }

    private var viewModel: BillingViewModel? = null
    private var billingLifecycle: BillingClientLifecycle? = null

    /**
     * Each read asks the provider, which returns the same model for this activity's lifetime.
     */
    val billingViewModel: BillingViewModel
        get() = ViewModelProvider(this)[BillingViewModel::class.java]

    /**
     * The application object owns this lifecycle, not this screen.
     */
    val billingClientLifecycle: BillingClientLifecycle
        get() = (application as LCApplication).billingClientLifecycle

    /** The signature check of startup: true when a signature is installed. */
    suspend fun checkSignature() = checkAntivirusSignature(this)

    fun proceedToNext() = navigateNext()

    /**
     * Treats the permission as granted below API 26; from 26 up it needs this app among the
     * enabled notification listeners. When it is denied, a dialog opens the listener settings;
     * when it is granted, the main screen for the build flavor starts.
     */
    fun checkNotificationPermission() {
        var isPermissionGranted = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)) {
                // Toggle the listener component so the system binds it again
                val pm = packageManager
                pm.setComponentEnabledSetting(
                    ComponentName(this, LCNotificationListenerService::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
                pm.setComponentEnabledSetting(
                    ComponentName(this, LCNotificationListenerService::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP)
            } else {
                isPermissionGranted = false
            }
        }

        if (!isPermissionGranted) {
            AppDialogs.showMessageResDialog(this, R.string.app_issue_permission, false, object : AppDialogs.DialogAction {
                override fun onResult(vararg args: Any?) {
                    // Any button opens the settings, and settingsLauncher runs this check again
                    // when the user comes back.
                    settingsLauncher.launch(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                    Toast.makeText(this@FirstActivity, getString(R.string.general_enable_feature, getString(R.string.app_name)), Toast.LENGTH_LONG).show()
                }
            })
        }
        else {
            // The free flavor needs no credential.
            if (BuildConfig.FLAVOR == "free") {
                val intent = Intent(this, MainFreeActivity::class.java)
                intent.addFlags(defaultFlag)
                startActivity(intent)
                finish()
            }
            else if (BuildConfig.FLAVOR == "premium") {
                val oidc = CredentialLionic.getInstance()
                oidc?.apply {
                    Logger.log(toString())
                }

                // A missing credential, a missing token or an expired credential sends the user to
                // the login page, and the extra tells WebViewActivity which activity sent it.
                if (oidc == null || oidc.getIdToken() == null || oidc.isExpired()) {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url", WebViewActivity.loginUrl)
                    intent.putExtra("from", FirstActivity::class.java.getName())
                    intent.addFlags(defaultFlag)
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this, MainPremiumActivity::class.java)
                    intent.addFlags(defaultFlag)
                    startActivity(intent)
                    finish()
                }
            }
            else if (BuildConfig.FLAVOR == "fet") {
                val credential = CredentialFET.getInstance()
                credential?.apply {
                    Logger.log(toString())
                }

                // This flavor checks only that the credential exists and has not expired.
                if (credential == null || credential.isExpired()) {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url", Cloud.url("https://login.telecom.example/mga/sps/oauth/oauth20/authorize?response_type=code&client_id=YOUR_CLIENT_ID&scope=openid&redirect_uri=https://www.vendor.example/oauth2/callback&state=state&nonce=nonce"))
                    intent.addFlags(defaultFlag)
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this, MainFetActivity::class.java)
                    intent.addFlags(defaultFlag)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Without a network, the dialog's positive button retries and any other button ends the
     * activity; with a network, it asks Play for update info, and the listeners go on to the
     * version check.
     */
    private fun initBilling() {
        if(!DeviceUtils.isNetworkConnected(false)) {
            AppDialogs.showNetworkErrorDialog(this, object : AppDialogs.DialogAction {
                override fun onResult(vararg args: Any?) {
                    if (args[0] == DialogInterface.BUTTON_POSITIVE) {
                        initBilling()
                    }
                    else {
                        finish()
                    }
                }
            })
        }
        else {
            // The update manager is built on the application context, not on this activity.
            val context = LCApplication.getInstance().applicationContext
            AppUpdateManagerFactory.create(context).appUpdateInfo
                .addOnSuccessListener { info -> handleVersionCheck(this, info) }
                .addOnFailureListener { e -> handleVersionError(this, e) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflates the layout with no parent, then binds it and sets that same view as content, so
        // binding holds the views on screen.
        val view = layoutInflater.inflate(R.layout.view_first, null, false)
        binding = ViewFirstBinding.bind(view)
        setContentView(view)
        binding!!.run {
            tvVersion.text = "v${BuildConfig.VERSION_NAME}"
            tvDesc.movementMethod = LinkMovementMethod.getInstance()
            // Agreeing shows the loading state and continues startup.
            tvAgree.setOnClickListener { showInitialLoading(this@FirstActivity) }
        }

        // Each flavor prepares its dependencies before the network and version check, and fet
        // waits for the release notes to load first. A flavor not listed here never reaches
        // initBilling.
        when (BuildConfig.FLAVOR) {
            "free" -> {
                initBilling()
            }
            "premium" -> {
                viewModel = ViewModelProvider(this)[BillingViewModel::class.java]

                billingLifecycle = (application as LCApplication).getBillingClientLifecycle()
                // The billing client is created before the version check starts.
                billingLifecycle!!.create()
                initBilling()
            }
            "fet" -> {
                firestoreHolder = ReleaseNoteData.getInstance()
                firestoreHolder?.load(object : ReleaseNoteData.Callback {
                    override fun onLoaded() {
                        initBilling()
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so that late callbacks see null and return.
        binding = null

        // Terminates the firestore held by the release-note data and clears the shared instance.
        firestoreHolder?.apply {
            firestore?.terminate()
            firestore = null
            ReleaseNoteData.instance = null
        }
    }

    private fun navigateNext() {
        // Runs the startup sequence on the main thread; lifecycleScope cancels it when this
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            InitSequenceCoroutine(this@FirstActivity).run()
        }
    }
}

// The names this file uses for the preferences, the engine's signature load and two properties
private fun Analytics.getPreference(default: Any?, key: String, category: String) = get(default, key, category)

/**
 * Stores a value under the key in the category through Analytics.put.
 */
private fun Analytics.setPreference(value: Any?, key: String, category: String) = put(value, key, category)

private suspend fun AvScanEngine.loadDatabase(input: FileInputStream) = updateDatabase(input)

private fun CredentialLionic.getIdToken() = idToken

private fun LCApplication.getBillingClientLifecycle() = billingClientLifecycle
