/*
 * Runs the app's main screen: a toolbar, a navigation drawer whose rows switch the fragment in the
 * content area, and an options menu for the about, rate, licence and password actions.
 * refreshStatus builds the drawer rows from the saved licence and device checks on an IO thread.
 * It then hands them to ContentAdapter on the main thread, and it runs on each resume and each
 * time the drawer opens. A row click reaches onPositionSelected, which indexes the companion's
 * FRAGMENTS array, so the services list and the five companion arrays must keep the same eight
 * positions. onServiceReady gates features on the licence and, when refused, opens the licence
 * dialog through the menu, which exists only after onCreateOptionsMenu.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.view.WebViewActivity
import com.ralsavo.sd3prj.premium.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog.AppDialogs
import app.dialog.BillingDialogClickListener
import app.dialog.CallbackClickListener
import app.dialog.DeviceUtils
import app.dialog.LogExportLongClickListener
import app.license.License
import com.ralsavo.sd3prj.premium.databinding.ActivityMainBinding
import com.ralsavo.sd3prj.premium.databinding.DialogLicenseFetBinding
import com.ralsavo.sd3prj.premium.databinding.ViewDrawerItemBinding
import com.ralsavo.sd3prj.premium.databinding.ViewDrawerSectionBinding
import logger.Logger
import util.Analytics
import app.callback.ForwardingCallback
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import java.util.ArrayList
import com.ralsavo.sd3prj.security.api.Cloud

class MainFetActivity : DialogHostActivity() {

    /**
     * True for two seconds after the first back press on an empty back stack. A second press
     * inside that window finishes through super.onBackPressed; after it, the delayed coroutine
     * clears the flag.
     */
    private var backPressedOnce: Boolean = false
    /**
     * Index into the drawer rows and FRAGMENTS of the row last shown. -1 matches no row, so the
     * first click on any row replaces the content, while a click on the same index only closes the
     * drawer.
     */
    private var selectedPosition = -1
    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires; the licence dialog launches WebViewActivity through it.
     */
    private val webLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ForwardingCallback(14, this))
    /**
     * Nullable so onDestroy can release the views; every use asserts non-null, so no use may run
     * after onDestroy.
     */
    private var binding: ActivityMainBinding? = null
    /**
     * Set in onCreate; reading drawerToggle before that throws, since the property is lateinit.
     */
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle

    /** The drawer toggle, for the back stack listener. */
    val drawerToggle: ActionBarDrawerToggle get() = actionBarDrawerToggle
    /**
     * Set in onCreate before onResume first calls refreshStatus, which writes its items list
     * directly.
     */
    private lateinit var contentAdapter: ContentAdapter

    /**
     * One drawer row. Header rows carry only name and isTitle true; every other row needs status,
     * icon and desc, because onBindViewHolder unwraps them with !!.
     */
    private data class DrawerData(
        @DrawableRes val status: Int?,
        @DrawableRes val icon: Int?,
        @StringRes val name: Int,
        @StringRes val desc: Int?,
        val isTitle: Boolean
    )

    /**
     * Carries a clicked row's adapter position from ContentAdapter back to the activity.
     */
    private interface OnPositionSelectedListener {
        fun onPositionSelected(position: Int)
    }

    /**
     * Back goes first to the fragments, then pops the back stack; with an empty stack, leaving
     * needs two presses within two seconds.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        var isBackHandled = false
        // Stops at the first AppFragment that consumes back. Non-AppFragment entries leave the
        // flag as it was.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is AppFragment)
                isBackHandled = fragment.isBackHandled()
            if (isBackHandled) break
        }
        if (isBackHandled) return
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (backPressedOnce) super.onBackPressed()
            else {
                backPressedOnce = true
                Toast.makeText(this, R.string.app_exit, Toast.LENGTH_LONG).show()
                // The reset runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed before the two seconds pass.
                lifecycleScope.launch(Dispatchers.IO) {
                    delay(2_000)
                    backPressedOnce = false
                }
            }
        } else supportFragmentManager.popBackStack()
    }

    /**
     * Order matters here: the binding and toolbar must exist before the drawer toggle is built,
     * and the toggle and adapter before the back-stack checks and before onResume calls
     * refreshStatus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        val toolbar = binding!!.toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val drawer: DrawerLayout = binding!!.drawer
        // Opening the drawer rebuilds the rows so their status reflects changes made while it was
        // closed. invalidateOptionsMenu on open and close lets the menu be created again, which
        // resets the menu field.
        actionBarDrawerToggle = object : ActionBarDrawerToggle(this, drawer, toolbar, 0, 0) {

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                isDrawerIndicatorEnabled = true
                invalidateOptionsMenu()
                lifecycleScope.launch(Dispatchers.Main) { refreshStatus() }
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                invalidateOptionsMenu()
            }
        }
        actionBarDrawerToggle.syncState()
        binding!!.drawer.addDrawerListener(actionBarDrawerToggle)

        // Example: with selectedPosition 1, clicking row 6 stores 6, puts FRAGMENTS[6] into
        // fl_content and closes the drawer, while clicking row 1 only closes it. Header rows have
        // no click listener, so only indices 1-4 and 6-7 arrive here. The index is also saved as
        // SpfsLastPosition for the restore path below.
        contentAdapter = ContentAdapter(object : OnPositionSelectedListener {
            override fun onPositionSelected(position: Int) {
                Analytics.setValue(position, "SpfsLastPosition", "SpfsCategory")
                if (position == selectedPosition) {
                    binding!!.drawer.closeDrawer(binding!!.list)
                } else {
                    selectedPosition = position
                    val fragment = FRAGMENTS[position] as AppFragment
                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.fl_content, fragment, fragment.javaClass.name)
                    fragmentTransaction.commit()
                    binding!!.drawer.closeDrawer(binding!!.list)
                }
            }
        })
        binding!!.list.adapter = contentAdapter

        supportFragmentManager.addOnBackStackChangedListener {
            Logger.d("onBackStackChanged = " + supportFragmentManager.backStackEntryCount)
        }
        supportFragmentManager.addOnBackStackChangedListener(BackStackChangedListener(this, 0))
        Logger.d("onBackStackChanged = " + supportFragmentManager.backStackEntryCount)
        // A non-empty back stack here means the activity was recreated over pushed screens. The
        // toolbar then shows an up action that calls onBackPressed, and the selected row comes
        // from the last saved click, or 1 if none was saved.
        if (supportFragmentManager.backStackEntryCount > 0) {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = false
            actionBarDrawerToggle.toolbarNavigationClickListener = View.OnClickListener { onBackPressed() }
            selectedPosition = Analytics.getValue(1, "SpfsLastPosition", "SpfsCategory") as Int
        } else if (savedInstanceState != null) {
            // Recreated (e.g. rotated) with an empty back stack: the restored row fragment stays, and
            // its row is the one selected.
            selectedPosition = FRAGMENTS.indexOfFirst { it?.javaClass == supportFragmentManager.findFragmentById(R.id.fl_content)?.javaClass }
        } else {
            // First start: Home, row 1, is shown and marked selected.
            actionBarDrawerToggle.isDrawerIndicatorEnabled = true
            selectedPosition = 1
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fl_content, HomeFragment(), HomeFragment::class.java.name)
            fragmentTransaction.commit()
        }
    }

    /** A feature runs only when the licence allows it; otherwise the expired message leads to the licence dialog. */
    override fun onServiceReady(service: License.ServiceType, callback: () -> Unit) {
        val license = License.current()
        if (license != null && license.allowsService(service)) {
            callback()
        } else {
            AppDialogs.showMessageResDialog(this, R.string.app_license_expired, false) {
                // Runs the licence menu action through onOptionsItemSelected; it reads the menu
                // field, which only onCreateOptionsMenu sets.
                menu.performIdentifierAction(R.id.action_license, 0)
            }
        }
    }

    /**
     * Kept so the licence action can be triggered from code; reading it before onCreateOptionsMenu
     * throws.
     */
    private lateinit var menu: Menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The binding is dropped after super so the destroyed views are not held.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    /**
     * Every item, listed here or not, is reported as handled by the true at the end.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                AppDialogs.showAboutDialog(this)
            }
            R.id.action_rate -> {
                // Tries the store app through the market: scheme first. If no activity handles it,
                // startActivity throws ActivityNotFoundException, and the same details page opens
                // by its web address.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=" + packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            }
            R.id.action_license -> {
                val onLongClickListener = LogExportLongClickListener(this, 1)
                // Called by the dialog's button listeners with an array whose first element picks
                // the operation: BUTTON_POSITIVE gives subscribe, and any other value gives
                // unsubscribe.
                val dialogAction = AppDialogs.DialogAction { order ->
                    var url: String? = null
                    val op = if (order[0] == DialogInterface.BUTTON_POSITIVE) "subscribe" else "unsubscribe"
                    lifecycleScope.launch(Dispatchers.Main) {
                        // The session id is asked for off the main thread. Without one url stays
                        // null and the network error shows; with one the WebViewActivity
                        // intent is launched with that value.
                        withContext(Dispatchers.IO) { APIService.getFETSessionId() }?.let { fetId ->
                            url = StringBuilder(Cloud.url("https://my.portal.example/scs/carrier/?p=carriercsp/3.0/npp&op="))
                                .append(op)
                                .append("&model=AAV-L01-003&devid=")
                                .append(DeviceUtils.getEncryptedDeviceId()).append("&sid=")
                                .append(License.ProductLine.SECURITY.id).append("&mode=2&_session_id=")
                                .append(fetId)
                                .toString()
                        }
                        if (url == null) {
                            AppDialogs.showMessageResDialog(this@MainFetActivity, R.string.app_issue_network, false, null)
                            return@launch
                        }
                        val intent = Intent(this@MainFetActivity, WebViewActivity::class.java)
                        intent.putExtra("url", url)
                        webLauncher.launch(intent)
                    }
                }
                // Only one dialog is tracked in AppDialogs.currentDialog, so any earlier one is closed
                // and released before the new one is stored.
                if (AppDialogs.currentDialog?.isShowing == true) AppDialogs.currentDialog?.dismiss()
                AppDialogs.currentDialog = null
                val license = License.current()
                val securitySubscribed: Boolean
                val protectionSubscribed: Boolean
                if (license == null) {
                    securitySubscribed = false
                    protectionSubscribed = false
                } else {
                    // Status 2 counts for both products, 3 only for security and 4 only for
                    // protection. Any other status, or no saved licence, leaves both unsubscribed.
                    securitySubscribed = license.status == 2 || license.status == 3
                    protectionSubscribed = license.status == 2 || license.status == 4
                }
                val view = LayoutInflater.from(this).inflate(R.layout.dialog_license_fet, null, false)
                val licenseBinding = DialogLicenseFetBinding.bind(view)
                licenseBinding.tvTitle.setOnLongClickListener(onLongClickListener)
                licenseBinding.tvStatusSecurityValue.setText(
                    if (securitySubscribed) R.string.app_license_status_paid
                    else R.string.app_license_status_expired
                )
                licenseBinding.tvStatusSecurityValue.setTextColor(
                    ContextCompat.getColor(
                        this, if (securitySubscribed) R.color.text_available
                        else R.color.text_issue
                    )
                )
                licenseBinding.tvStatusProtectionValue.setText(
                    if (!protectionSubscribed) R.string.app_license_status_expired
                    else R.string.app_license_status_paid
                )
                licenseBinding.tvStatusProtectionValue.setTextColor(
                    ContextCompat.getColor(
                        this, if (!protectionSubscribed) R.color.text_issue
                        else R.color.text_available
                    )
                )
                val builder = MaterialAlertDialogBuilder(this)
                builder.setView(licenseBinding.root)
                builder.setPositiveButton(
                    R.string.app_license_subscription, BillingDialogClickListener(1, dialogAction)
                )
                builder.setNeutralButton(R.string.general_cancel, null)
                builder.setNegativeButton(
                    R.string.app_license_unsubscribe,
                    CallbackClickListener(dialogAction, 2)
                )
                // Not cancelable by back or outside touch, so only a button closes it.
                builder.setCancelable(false)
                val dialog = builder.create()
                // Stored so the next licence dialog, or other code using AppDialogs, can dismiss
                // it.
                AppDialogs.currentDialog = dialog
                dialog.show()
                // The buttons are looked up after show(), since the dialog creates them then.
                // Subscribe stays enabled while either product is unsubscribed, and unsubscribe
                // while either is subscribed; for example, status 3 enables both.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .isEnabled = !securitySubscribed || !protectionSubscribed
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .isEnabled = securitySubscribed || protectionSubscribed
            }
            R.id.action_password -> {
                // When GeneralSPSet is true, the dialog is first shown with false, and the one
                // with true opens only from its callback; otherwise the true dialog opens at once.
                val set = Analytics.getValue(false, "GeneralSPSet", "GeneralCategory") as Boolean
                if (set) AppDialogs.showPasswordDialog(this, false) {
                    AppDialogs.showPasswordDialog(this, true, null)
                } else AppDialogs.showPasswordDialog(this, true, null)
            }
        }
        return true
    }

    /**
     * On every resume the rows are rebuilt and the drawer is closed. Until SpfsLearnedDrawer is
     * stored as true, the drawer is then opened once and the flag is saved, so this happens only
     * the first time.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch(Dispatchers.Main) {
            refreshStatus()
            binding!!.drawer.closeDrawer(binding!!.list)
            val learnedDrawer = Analytics.getValue(false, "SpfsLearnedDrawer", "SpfsCategory") as Boolean
            if (!learnedDrawer) {
                binding!!.drawer.openDrawer(binding!!.list)
                Analytics.setValue(true, "SpfsLearnedDrawer", "SpfsCategory")
            }
        }
    }

    /**
     * Builds eight rows off the main thread, then swaps them into the adapter on the main thread.
     * Index i of services matches index i of TITLES, ICONS, STATUS_ON, STATUS_OFF and FRAGMENTS.
     * The nulls at 0 and 5 mark the headers and are never passed to allowsService.
     */
    suspend fun refreshStatus() {
        withContext(Dispatchers.IO) {
            val data = ArrayList<DrawerData>()
            val license = License.current()
            val services = listOf(
                null,
                License.ServiceType.MOBILE_MALWARE_SCAN,
                License.ServiceType.CONTACTS_MANAGEMENT,
                License.ServiceType.PERMISSION_DETECTOR,
                License.ServiceType.FILE_ENCRYPTION,
                null,
                License.ServiceType.APP_LOCK,
                License.ServiceType.URL_FILTER
            )
            for (i in services.indices) {
                // Positions 0 and 5 are section headers
                if (i == 0 || i == 5) data.add(
                    DrawerData(
                        null, null, TITLES[i], null, true
                    )
                )
                else {
                    // Without a saved licence, every feature row counts as unpaid.
                    val paid = license?.allowsService(services[i]!!) ?: false
                    // Only app lock (6) and URL filter (7) have device checks, and app lock also
                    // needs at least one row in the locked apps' table. All other rows are ready
                    // whenever they are paid.
                    val ready = when (i) {
                        6 -> {
                            DeviceUtils.hasUsageStatsPermission() && DeviceUtils.canDrawOverlays() && LCApplication.getInstance().database.dao()
                                .getAll().isNotEmpty()
                        }
                        7 -> DeviceUtils.isAccessibilityServiceEnabled()
                        else -> true
                    }
                    // Example: app lock paid but overlay permission missing gives the unset icon
                    // and STATUS_OFF[6]. An unpaid row shows the expired icon and the purchase
                    // text whatever ready is.
                    val status =
                        if (!paid) R.drawable.ic_fun_status_expired
                        else if (ready) R.drawable.ic_fun_status_set
                        else R.drawable.ic_fun_status_unset
                    val summary =
                        if (!paid) R.string.app_function_status_need_purchase
                        else if (ready) STATUS_ON[i]
                        else STATUS_OFF[i]
                    data.add(
                        DrawerData(
                            status, ICONS[i], TITLES[i], summary, false
                        )
                    )
                }
            }
            // The first fill, into an empty adapter, inserts the rows. Later calls report all
            // eight as changed, which matches because the row count stays eight.
            withContext(Dispatchers.Main) {
                val previousCount = contentAdapter.itemCount
                contentAdapter.items.clear()
                contentAdapter.items.addAll(data)
                if (previousCount > 0) contentAdapter.notifyItemRangeChanged(
                    0, contentAdapter.itemCount
                )
                else contentAdapter.notifyItemRangeInserted(
                    0, contentAdapter.itemCount
                )
            }
        }
    }

    /**
     * View type 0 is a header bound to view_drawer_section, and 1 is a feature row. Only feature
     * rows get a click listener.
     */
    private inner class ContentAdapter(
        private val listener: OnPositionSelectedListener
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val items = ArrayList<DrawerData>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (!items[position].isTitle) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == 0) {
                (holder as TitleViewHolder).binding.tvTitle.setText(items[position].name)
            } else {
                (holder as ItemViewHolder).binding.ivIcon.setImageResource(items[position].status!!)
                holder.binding.ivIconBg.setImageResource(items[position].icon!!)
                holder.binding.tvName.setText(items[position].name)
                holder.binding.tvDesc.setText(items[position].desc!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) TitleViewHolder(
                ViewDrawerSectionBinding.bind(
                    LayoutInflater.from(this@MainFetActivity).inflate(
                        R.layout.view_drawer_section, parent, false
                    )
                )
            )
            else ItemViewHolder(
                ViewDrawerItemBinding.inflate(
                    LayoutInflater.from(this@MainFetActivity), parent, false
                )
            )
        }

        private inner class ItemViewHolder(val binding: ViewDrawerItemBinding) : RecyclerView.ViewHolder(binding.root) {
            init {
                binding.root.setOnClickListener {
                    // A click that arrives while the row has no adapter position, such as during
                    // removal or before the next layout after a data change, is dropped.
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    listener.onPositionSelected(bindingAdapterPosition)
                }
            }
        }

        private inner class TitleViewHolder(val binding: ViewDrawerSectionBinding) : RecyclerView.ViewHolder(binding.root)
    }

    companion object {

        /**
         * All five arrays below are indexed by drawer position 0-7 and must stay aligned with the
         * services list in refreshStatus. Their entries at 0 and 5 are null, except in TITLES,
         * where those entries are the section headers.
         */
        @DrawableRes
        private val ICONS = arrayOf(
            null,
            R.drawable.ic_fun_antivirus_thumb,
            R.drawable.ic_fun_contacts_thumb,
            R.drawable.ic_fun_permission_thumb,
            R.drawable.ic_fun_encryption_thumb,
            null,
            R.drawable.ic_fun_app_lock_thumb,
            R.drawable.ic_fun_url_filter_thumb
        )

        /**
         * These fragment instances are created once with the companion object, and the same
         * instance is used each time its row is selected.
         */
        private val FRAGMENTS = arrayOf(
            null,
            HomeFragment(),
            ContactsMainFragment(),
            PermissionFragment(),
            FileEncryptionFragment(),
            null,
            AppLockMainFragment(),
            UrlFilterFragment()
        )

        /**
         * Rows 1-4 hold the same text here and in STATUS_OFF, since ready is always true for them;
         * rows 6 and 7 switch between set and unset.
         */
        @StringRes
        private val STATUS_ON = arrayOf(
            null,
            R.string.app_function_status_protecting,
            R.string.app_function_status_backup_restore,
            R.string.app_function_status_protecting,
            R.string.app_function_status_encrypt_decrypt,
            null,
            R.string.app_function_status_set,
            R.string.app_function_status_set
        )

        @StringRes
        private val STATUS_OFF = arrayOf(
            null,
            R.string.app_function_status_protecting,
            R.string.app_function_status_backup_restore,
            R.string.app_function_status_protecting,
            R.string.app_function_status_encrypt_decrypt,
            null,
            R.string.app_function_status_unset,
            R.string.app_function_status_unset
        )

        @StringRes
        private val TITLES = arrayOf(
            R.string.app_function_section_security,
            R.string.antivirus_scan_main_title,
            R.string.datamanager_contacts_main_title,
            R.string.privacymanager_permissiondetector_main_title,
            R.string.privacymanager_fileencryption_main_title,
            R.string.app_function_section_protection,
            R.string.privacymanager_applock_main_title,
            R.string.safebrowsing_urlfilter_main_title
        )
    }
}

// The drawer and its list under the names this activity uses.
private val ActivityMainBinding.drawer get() = drawerLayout
private val ActivityMainBinding.list get() = recyclerView

// Preference reads and writes (util.Analytics) under the names this file uses.
private fun Analytics.getValue(default: Any?, key: String, category: String) = get(default, key, category)
private fun Analytics.setValue(value: Any?, key: String, category: String) = put(value, key, category)

// The locked apps' table under the name refreshStatus uses.
private fun LCRoomDatabase.dao() = appLockScheduleDao()

// The saved licence (License.load) under the name this file uses.
private fun License.Companion.current() = load()
