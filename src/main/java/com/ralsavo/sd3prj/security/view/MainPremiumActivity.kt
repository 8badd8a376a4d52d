/*
 * Runs the main screen: a toolbar, a side drawer listing eight protection features, and a content
 * area that shows one feature fragment at a time. refreshStatus builds the drawer rows off the
 * main thread from the login credential, the saved licence and per-feature settings, then puts
 * them into ContentAdapter. A tap on a row swaps in the fragment at the same index of the
 * companion arrays. runCallback gates actions behind login, and onServiceReady gates them behind
 * the licence, falling back to the licence dialog built by showLicenseDialog. Billing LiveData,
 * opening the drawer and onResume all trigger refreshStatus, and back presses go to fragments
 * first, then the back stack, then a two-press exit.
 */
package com.ralsavo.sd3prj.security.view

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
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.billing.BillingClientLifecycle
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralsavo.sd3prj.premium.databinding.ActivityMainBinding
import com.ralsavo.sd3prj.premium.databinding.ViewDrawerItemBinding
import app.license.LicenseViewModel as BillingViewModel
import app.license.License
import logger.Logger
import util.Analytics as Spfs
import app.ui.AppLockMainFragment
import app.ui.SettingsFragment
import app.ui.HomeFragment
import app.ui.AppFragment
import app.ui.FileEncryptionFragment
import app.ui.DialogHostActivity
import app.ui.MainPremiumLongClickListener as LicenseTitleLongClickListener
import app.ui.PermissionFragment
import app.ui.PremiumResultObserver
import app.ui.SmsGuardMainFragment
import app.ui.SystemAnalysisFragment
import app.ui.WebProtectionMainFragment
import app.ui.WifiAnalysisMainFragment
import app.dialog.AppDialogs
import app.dialog.DeviceUtils as AppSettingsHelper
import app.ui.BackStackChangedListener
import com.android.billingclient.api.SkuDetails
import app.dialog.BillingDialogClickListener
import app.dialog.LicenseDialogClickListener
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainPremiumActivity : DialogHostActivity() {
    /**
     * The launcher hands every result from an activity it starts, including the login page opened
     * by runCallback, to a new PremiumResultObserver. It is registered while the activity is
     * constructed, because the result API requires registration before the activity is started.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { PremiumResultObserver(this).onActivityResult(it) }

    /**
     * Runs callback only when a login credential exists. Without one, the callback is dropped, not
     * queued. The user is sent to the web login page instead, and that page's result goes to the
     * launcher's observer.
     */
    override fun runCallback(callback: () -> Unit) {
        if (CredentialLionic.getInstance() != null) {
            callback()
        } else {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", WebViewActivity.loginUrl)
            intent.putExtra("from", MainPremiumActivity::class.java.name)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launcher.launch(intent)
        }
    }

    /**
     * Runs callback only when the saved licence exists and allows the given service. Otherwise an
     * expired-licence message is shown. Its handler triggers the licence menu item, which goes
     * through onOptionsItemSelected and runCallback to the licence dialog, so a logged-out user is
     * sent to login first.
     */
    override fun onServiceReady(service: License.ServiceType, callback: () -> Unit) {
        val license = License.current()

        if (license != null && license.allowsService(service)) {
            callback()
        } else {
            AppDialogs.showMessageResDialog(this, R.string.app_license_expired,
                false) {
                // menu is set by onCreateOptionsMenu, so this handler relies on the options menu
                // having been created before it runs.
                menu.performIdentifierAction(R.id.action_license, 0)
            }
        }
    }

    /**
     * Builds one DrawerData per feature on the IO dispatcher, then swaps the rows into
     * contentAdapter on the main thread. Row i is paired by index with services, icons, titles,
     * both status text arrays and the companion fragments. All of them must keep the same order
     * and length of eight.
     */
    suspend fun refreshStatus() {
        val datas = withContext(Dispatchers.IO) {
            val out = ArrayList<DrawerData>()
            val credential = CredentialLionic.getInstance()
            val purchaseLic = License.current()
            // This order defines the drawer row order. It has to match the index cases in the when
            // below and every companion array.
            val services = listOf(
                License.ServiceType.MOBILE_MALWARE_SCAN,
                License.ServiceType.PERMISSION_DETECTOR,
                License.ServiceType.FILE_ENCRYPTION,
                License.ServiceType.APP_LOCK,
                License.ServiceType.WEB_PROTECTION,
                License.ServiceType.SMS_GUARD,
                License.ServiceType.SYSTEM_ANALYSIS,
                License.ServiceType.WIFI_ANALYSIS
            )
            for (i in services.indices) {
                // login is the same for every row, so a missing credential marks all eight rows as
                // logged out, whatever the licence says.
                val login = credential != null
                val purchase = if (purchaseLic != null) {
                    purchaseLic.allowsService(services[i])
                } else {
                    false
                }
                // Only rows 3, 4 and 5 (APP_LOCK, WEB_PROTECTION, SMS_GUARD) can come out unset;
                // every other index yields true. This is also why enabledStatusTexts and
                // disabledStatusTexts differ only at these three indices.
                val activated = when (i) {
                    0 -> {
                        true
                    }
                    1 -> {
                        true
                    }
                    2 -> {
                        true
                    }
                    3 -> {
                        // App lock counts as set only with usage access, overlay permission and
                        // at least one locked app.
                        if (AppSettingsHelper.hasUsageStatsPermission() && AppSettingsHelper.canDrawOverlays()) {
                            // This database read runs inside the IO block, so it stays off the
                            // main thread.
                            !LCApplication.instance.database.appLockScheduleDao().getAll().isEmpty()
                        } else {
                            false
                        }
                    }
                    4 -> {
                        // A preference that was never written reads as false, so web protection
                        // shows unset until it has been turned on.
                        val isWebProtectionEnabled = Spfs.read(false, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory") as Boolean
                        if (isWebProtectionEnabled) {
                            // web protection only counts as set while a tun interface exists
                            var result = false

                            // Any interface whose name contains "tun", such as tun0, counts, and
                            // the loop stops at the first match.
                            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
                            for (networkInterface in Collections.list(networkInterfaces)) {
                                if (networkInterface.name.contains("tun")) {
                                    result = true
                                    break
                                }
                            }

                            result
                        } else {
                            false
                        }
                    }
                    5 -> {
                        AppSettingsHelper.isSafeBrowsingSmsGuardEnabled()
                    }
                    6 -> {
                        true
                    }
                    7 -> {
                        true
                    }
                    else -> {
                        true
                    }
                }
                // Precedence is login, then purchase, then activation. Example: a logged-in user
                // whose licence allows APP_LOCK but who has not granted overlay permission gets
                // activated false. That row shows ic_fun_status_unset with disabledStatusTexts[3].
                val statusRes = when {
                    !login -> {
                        R.drawable.ic_fun_status_logout
                    }
                    !purchase -> {
                        R.drawable.ic_fun_status_expired
                    }
                    activated -> {
                        R.drawable.ic_fun_status_set
                    }
                    else -> {
                        R.drawable.ic_fun_status_unset
                    }
                }
                // Uses the same precedence as the icon, so icon and text always agree; only the
                // last two branches depend on the row index.
                val descRes = when {
                    !login -> {
                        R.string.app_function_status_not_logged_in
                    }
                    !purchase -> {
                        R.string.app_function_status_need_purchase
                    }
                    activated -> {
                        enabledStatusTexts[i]
                    }
                    else -> {
                        disabledStatusTexts[i]
                    }
                }

                // The status icon, feature thumbnail, title and description are all resource ids,
                // resolved only when ContentAdapter binds the row.
                val data = DrawerData(
                    statusRes, icons[i], titles[i], descRes
                )

                out.add(data)
            }

            out
        }

        // Adapter items are changed only on the main thread, because RecyclerView reads them while
        // laying out.
        withContext(Dispatchers.Main) {
            val adapter = contentAdapter
            // The old count chooses the notification. The first fill (count 0) inserts rows, and
            // later calls report all rows as changed. Because out always holds eight rows, going
            // from 0 to 8 inserts eight rows, and going from 8 to 8 changes positions 0 to 7.
            val oldCount = adapter.itemCount

            adapter.items.clear()
            adapter.items.addAll(datas)

            if (oldCount > 0) {
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            } else {
                adapter.notifyItemRangeInserted(0, adapter.itemCount)
            }
        }
    }

    /**
     * Fragments get the back press first. processed is overwritten by each AppFragment and the
     * loop stops at the first one that handles it.
     */
    override fun onBackPressed() {
        var processed = false
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is AppFragment) {
                processed = fragment.isBackHandled
            }
            if (processed) {
                break
            }
        }

        // When no fragment takes the press, an empty back stack means a drawer fragment is
        // showing, so a double press is needed to exit. Otherwise the top back stack entry, such
        // as settings, is popped.
        if (!processed) {
            if (supportFragmentManager.backStackEntryCount == 0) {
                if (exiting) {
                    super.onBackPressed()
                } else {
                    // The first press only arms the exit. A second press within about two seconds
                    // reaches super.onBackPressed.
                    exiting = true

                    Toast.makeText(this, R.string.app_exit, Toast.LENGTH_LONG).show()

                    // After 2000 ms the flag resets, so a later single press shows the toast
                    // again. The coroutine runs on lifecycleScope, so it is cancelled with the
                    // activity.
                    lifecycleScope.launch(Dispatchers.IO) {
                        delay(2000)
                        exiting = false
                    }
                }
            } else {
                // The pop fires the back stack listeners added in onCreate, which rebuild the
                // options menu.
                supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * LiveData observers fire only once the activity is started. By then contentAdapter, which
     * refreshStatus needs, has already been set further down in this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding!!.root)

        // The view model comes from ViewModelProvider, so it survives configuration changes. The
        // billing client lifecycle is a single object held by the application and attached here to
        // this activity's lifecycle.
        billingViewModel = ViewModelProvider(this).get(BillingViewModel::class.java)
        billingLifecycle = (application as LCApplication).billingClientLifecycle
        lifecycle.addObserver(billingLifecycle)
        // licenseStatuses is the same LiveData that productDetails reads in showLicenseDialog.
        // Every new value rebuilds the drawer rows.
        billingViewModel.licenseStatuses.observe(this) {
            lifecycleScope.launch {
                refreshStatus()
            }
        }
        // Purchases get a new PremiumResultObserver for each update, while licenseEvent is
        // observed by the one instance created below.
        billingViewModel.purchases.observe(this) {
            PremiumResultObserver(this).onChanged(it)
        }
        billingViewModel.licenseEvent.observe(this, PremiumResultObserver(this))

        setSupportActionBar(binding!!.toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.show()
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val drawerLayout = binding!!.drawerLayout
        actionBarDrawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, binding!!.toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                // Re-enables the drawer indicator, which the restored back stack path below turns
                // off. Rows are refreshed every time the drawer opens.
                isDrawerIndicatorEnabled = true

                invalidateOptionsMenu()

                lifecycleScope.launch(Dispatchers.Main) {
                    refreshStatus()
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                invalidateOptionsMenu()
            }
        }

        // syncState sets the indicator to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState()

        drawerLayout.addDrawerListener(actionBarDrawerToggle)

        // Row taps arrive here with the adapter position, which is also the index into fragments.
        // The position is saved to prefs first, even for a repeat tap.
        contentAdapter = ContentAdapter(object : PositionListener {
            override fun onPositionSelected(position: Int) {
                Spfs.write(position, "SpfsLastPosition", "SpfsCategory")

                // Tapping the row already shown only closes the drawer, so its fragment is not
                // replaced again.
                if (position == selectedPosition) {
                    binding!!.drawerLayout.closeDrawer(binding!!.recyclerView)
                } else {
                    selectedPosition = position
                    // fragments holds one instance per feature in the companion object, so the
                    // same fragment object is put back each time its row is chosen.
                    val fragment = fragments[position]
                    // There is no addToBackStack here: drawer switches leave the back stack
                    // untouched, so back from a feature reaches the exit logic in onBackPressed
                    // rather than the previous feature.
                    supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment, fragment.javaClass.name).commit()
                    binding!!.drawerLayout.closeDrawer(binding!!.recyclerView)
                }
            }
        })

        binding!!.recyclerView.adapter = contentAdapter

        val manager = supportFragmentManager

        // Any push or pop, such as opening settings, rebuilds the options menu.
        manager.addOnBackStackChangedListener {
            invalidateOptionsMenu()
        }
        manager.addOnBackStackChangedListener(BackStackChangedListener(this, 1))

        Logger.d("onBackStackChanged = ${manager.backStackEntryCount}")

        // A non-empty back stack here means state was restored. The last drawer position comes
        // from prefs, default 0, and no fragment is replaced. Otherwise the antivirus fragment at
        // index 0 is shown.
        // Restored with an empty back stack (e.g. rotated), though, the restored fragment stays and
        // its position is the one selected.
        if (manager.backStackEntryCount > 0) {
            // While a back stack entry is on screen, the navigation icon stops opening the drawer
            // and acts as back instead.
            actionBarDrawerToggle.isDrawerIndicatorEnabled = false
            actionBarDrawerToggle.setToolbarNavigationClickListener { onBackPressed() }

            // This is the last position saved by the row listener, so a tap on that row then only
            // closes the drawer.
            selectedPosition = Spfs.read(0, "SpfsLastPosition", "SpfsCategory") as Int
        } else if (savedInstanceState != null) {
            // Matches by class against the fragment in fl_content. indexOfFirst returns -1 when
            // nothing is there or no class matches, and then any drawer tap replaces the content.
            selectedPosition = fragments.indexOfFirst { it.javaClass == manager.findFragmentById(R.id.fl_content)?.javaClass }
        } else {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = true

            selectedPosition = 0
            // On a fresh start, the row index and the shown fragment both mean row 0, but this
            // HomeFragment is a new instance, not fragments[0].
            supportFragmentManager.beginTransaction().replace(R.id.fl_content, HomeFragment(), HomeFragment::class.java.name).commit()
        }

        // These three URL filter preferences are cleared on every onCreate, including recreation
        // after a configuration change.
        Spfs.remove("SafeBrowsingUrlFilterBlock", "SafeBrowsingCategory")
        Spfs.remove("SafeBrowsingUrlFilterReport", "SafeBrowsingCategory")
        Spfs.remove("SafeBrowsingUrlFilterEmail", "SafeBrowsingCategory")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main_premium, menu)
        if (menu != null) {
            // The menu is kept for onServiceReady's dialog handler, which triggers the licence
            // item through it.
            this.menu = menu
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()

        // From here on, every binding!! access throws.
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu action first closes the drawer, whichever item was chosen.
        binding!!.drawerLayout.closeDrawer(binding!!.recyclerView)

        when (item.itemId) {
            R.id.action_license -> {
                // The licence dialog needs a login. Without a credential, runCallback opens the
                // login page and the dialog is not shown.
                runCallback {
                    showLicenseDialog()
                }
            }
            R.id.action_rate -> {
                // Tries the market scheme first. If no activity handles it,
                // ActivityNotFoundException leads to the Play Store web page instead.
                try {
                    var intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=" + packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    var intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
            R.id.action_settings -> {
                var show = true

                // Settings is opened only if a SettingsFragment is not already attached. It
                // goes on the back stack, so back returns to the drawer fragment.
                for (fragment in supportFragmentManager.fragments) {
                    Logger.d(fragment.javaClass.name)
                    // Compares class names, so any attached SettingsFragment stops a second one. A
                    // throwaway instance supplies the name.
                    if (fragment.javaClass.name == SettingsFragment().javaClass.name) {
                        show = false
                        break
                    }
                }

                if (show) {
                    supportFragmentManager.beginTransaction().replace(R.id.fl_content, SettingsFragment(), SettingsFragment::class.java.name).addToBackStack(
                        SettingsFragment().javaClass.name
                    ).commit()
                }
            }
        }

        // Returns true for every item, including ids not listed, so none falls through to the
        // superclass.
        return true
    }

    /**
     * Builds and shows the licence dialog, replacing any dialog recorded in
     * AppDialogs.currentDialog. The price text comes from billing product details with a fallback.
     * The status text and colour come from the saved licence, and the button states depend on both
     * active and type.
     */
    private fun showLicenseDialog() {
        val context = this
        val longClickListener = LicenseTitleLongClickListener(context)
        val activationCodeHandler = ActivationCodeHandler(context)

        var dialog = AppDialogs.currentDialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }

        // currentDialog stays null until the new dialog is created, including when the
        // missing-view check below throws.
        AppDialogs.currentDialog = null

        // Fallback price, used when product details for subscription_month are missing or hold
        // only phases starting with "Free".
        var priceTag = "$1.00"
        var priceCurrency = "USD"

        val detail = billingViewModel.productDetails.value?.get("subscription_month")
        Logger.d("ProductDetails = $detail")
        if (detail != null) {
            val offer = detail.subscriptionOfferDetails?.firstOrNull()
            Logger.d("Offers = ${offer?.pricingPhases?.pricingPhaseList?.size}")
            if (offer != null) {
                // Each phase whose formatted price does not start with "Free" overwrites the tag,
                // so the last paid phase wins. For example, phases "Free" then "US$4.99" give
                // priceTag US$4.99 and that phase's currency code. With the SkuDetails extensions
                // below there is exactly one phase.
                for (pricePhase in offer.pricingPhases.pricingPhaseList) {
                    Logger.d("PricePhase = ${pricePhase.priceCurrencyCode}/${pricePhase.formattedPrice}")
                    if (!pricePhase.formattedPrice.startsWith("Free")) {
                        priceTag = pricePhase.formattedPrice
                        priceCurrency = pricePhase.priceCurrencyCode
                    }
                }
            }
        }
        Logger.d("Price = $priceTag, CurrencyCode = $priceCurrency")

        val license = License.current()
        // Only state 2 counts as active, and a missing licence is inactive.
        val active = license != null && license.state == 2
        // type 0 (none recorded) is shown as trial (1)
        val type = (license?.type ?: 0).let {
            if (it == 0) {
                1
            } else {
                it
            }
        }
        // Inactive wins over type, so an inactive paid licence still reads expired. Type 1 reads
        // trial, and every other type, including 2 and 3, reads paid.
        var statusTag = context.getString(
            if (!active) {
                R.string.app_license_status_expired
            } else if (type == 1) {
                R.string.app_license_status_trial
            } else {
                R.string.app_license_status_paid
            }
        )

        // The expiry is appended only for active types 1 and 2, formatted as yyyy/MM/dd in the
        // default locale. Type 3 shows no date.
        if (license != null && active && (type == 1 || type == 2)) {
            statusTag += " (~${SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date(license.expireTime))})"
        }

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_license_premium, null, false)

        val descTextView = view.findViewById<TextView>(R.id.tv_desc)

        val statusValueTextView = view.findViewById<TextView>(R.id.tv_status_value)

        val statusTextView = view.findViewById<TextView>(R.id.tv_status)

        val titleTextView = view.findViewById<AppCompatTextView>(R.id.tv_title)

        // The first missing view in this order is reported. tv_desc and tv_status are fetched only
        // for this check.
        val missingId = when {
            descTextView == null -> R.id.tv_desc
            statusTextView == null -> R.id.tv_status
            statusValueTextView == null -> R.id.tv_status_value
            titleTextView == null -> R.id.tv_title
            else -> 0
        }
        if (missingId != 0) {
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }

        // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
        val layout = view as ConstraintLayout

        titleTextView?.setOnLongClickListener(longClickListener)
        statusValueTextView?.text = statusTag

        // text_available when active and text_issue otherwise, matching the status tag.
        val color = if (active) {
            R.color.text_available
        } else {
            R.color.text_issue
        }

        statusValueTextView?.setTextColor(ContextCompat.getColor(context, color))

        val builder = MaterialAlertDialogBuilder(context)
        builder.setView(layout)
        // The label formats currency and price into the string resource. With the fallback values
        // these are USD and $1.00.
        builder.setPositiveButton(context.getString(R.string.app_license_google_pay, priceCurrency, priceTag), BillingDialogClickListener(2, billingViewModel))
        builder.setNegativeButton(R.string.general_cancel, null)
        builder.setNeutralButton(R.string.app_license_activation_code, LicenseDialogClickListener(context, activationCodeHandler))
        // Back presses and outside taps do not close the dialog, so one of the three buttons must
        // be used.
        builder.setCancelable(false)
        dialog = builder.create()
        AppDialogs.currentDialog = dialog
        dialog.show()
        // getButton returns the buttons only after show(), so these lines must stay below it.
        // Example: an active type 2 licence disables purchase but keeps cancel. An active type 3
        // licence disables both, leaving only the activation code button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !active
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = !active || type != 3
    }

    /**
     * Runs on every resume, so returning from settings or the login page also refreshes the rows.
     */
    override fun onResume() {
        super.onResume()

        lifecycleScope.launch(Dispatchers.Main) {
            refreshStatus()

            // The drawer starts closed on each resume. Only while SpfsLearnedDrawer is unset is it
            // opened, once, and the flag is then written so later resumes leave it closed.
            binding!!.drawerLayout.closeDrawer(binding!!.recyclerView)

            var learned = Spfs.read(false, "SpfsLearnedDrawer", "SpfsCategory") as Boolean
            if (!learned) {
                binding!!.drawerLayout.openDrawer(binding!!.recyclerView)
                Spfs.write(true, "SpfsLearnedDrawer", "SpfsCategory")
            }
        }
    }

    /**
     * Armed by the first back press on an empty back stack and reset by the delayed coroutine. It
     * is written from an IO coroutine and read on the main thread.
     */
    private var exiting = false
    /**
     * Stays -1 until onCreate sets it, and stays -1 when a restored fragment matches no drawer
     * entry.
     */
    private var selectedPosition = -1
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private lateinit var menu: Menu
    /**
     * Nullable so onDestroy can release it. It is set in onCreate and read with !! everywhere
     * else.
     */
    private var binding: ActivityMainBinding? = null
    private lateinit var billingViewModel: BillingViewModel
    private lateinit var billingLifecycle: BillingClientLifecycle
    private lateinit var contentAdapter: ContentAdapter

    /** The drawer toggle, for the back stack listener. */
    val drawerToggle: ActionBarDrawerToggle get() = actionBarDrawerToggle

    /** The owner's lifecycle scope, typed as its Java callers declare it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : LifecycleCoroutineScope> activityScopeOf(owner: LifecycleOwner): T = owner.lifecycleScope as T

    /**
     * status and icon are drawable ids, and name and desc are string ids, all resolved at bind
     * time.
     */
    data class DrawerData(val status: Int, val icon: Int, val name: Int, val desc: Int)

    companion object {
        /**
         * fragments, icons, titles and both status text arrays are parallel: index i in each is
         * the same drawer row. fragments is exposed as a static field, and its instances are
         * created once with the companion and shared by every activity instance.
         */
        @JvmField
        val fragments = arrayOf(
            HomeFragment(),
            PermissionFragment(),
            FileEncryptionFragment(),
            AppLockMainFragment(),
            WebProtectionMainFragment(),
            SmsGuardMainFragment(),
            SystemAnalysisFragment(),
            WifiAnalysisMainFragment()
        )

        val icons = arrayOf(
            R.drawable.ic_fun_antivirus_thumb,
            R.drawable.ic_fun_permission_thumb,
            R.drawable.ic_fun_encryption_thumb,
            R.drawable.ic_fun_app_lock_thumb,
            R.drawable.ic_fun_web_protection_thumb,
            R.drawable.ic_fun_sms_guard_thumb,
            R.drawable.ic_fun_system_analysis_thumb,
            R.drawable.ic_fun_wifi_analysis_thumb
        )

        val titles = arrayOf(
            R.string.antivirus_scan_main_title,
            R.string.privacymanager_permissiondetector_main_title,
            R.string.privacymanager_fileencryption_main_title,
            R.string.privacymanager_applock_main_title,
            R.string.safebrowsing_webprotection_main_title,
            R.string.safebrowsing_smsguard_main_title,
            R.string.privacymanager_systemanalysis_main_title,
            R.string.privacymanager_wifianalysis_main_title
        )

        /**
         * These differ from disabledStatusTexts only at indices 3 to 5, the rows refreshStatus can
         * mark unset.
         */
        val enabledStatusTexts = arrayOf(
            R.string.app_function_status_protecting,
            R.string.app_function_status_protecting,
            R.string.app_function_status_encrypt_decrypt,
            R.string.app_function_status_set,
            R.string.app_function_status_set,
            R.string.app_function_status_set,
            R.string.app_function_status_protecting,
            R.string.app_function_status_protecting
        )

        val disabledStatusTexts = arrayOf(
            R.string.app_function_status_protecting,
            R.string.app_function_status_protecting,
            R.string.app_function_status_encrypt_decrypt,
            R.string.app_function_status_unset,
            R.string.app_function_status_unset,
            R.string.app_function_status_unset,
            R.string.app_function_status_protecting,
            R.string.app_function_status_protecting
        )
    }

    /**
     * Receives the adapter position of a tapped row.
     */
    interface PositionListener {
        fun onPositionSelected(position: Int)
    }

    /**
     * An inner class, so rows are inflated with the activity as context. items is filled only by
     * refreshStatus, which also sends the change notifications.
     */
    inner class ContentAdapter(val listener: PositionListener) : RecyclerView.Adapter<ContentAdapter.ContentViewHolder>() {
        val items = ArrayList<DrawerData>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
            val binding = ViewDrawerItemBinding.inflate(LayoutInflater.from(this@MainPremiumActivity), parent, false)

            return ContentViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
            // The status drawable goes to the icon view and the feature thumbnail to the
            // background view.
            holder.binding.icon.setImageResource(items[position].status)
            holder.binding.thumb.setImageResource(items[position].icon)
            holder.binding.title.setText(items[position].name)
            holder.binding.desc.setText(items[position].desc)
        }

        inner class ContentViewHolder(val binding: ViewDrawerItemBinding) : RecyclerView.ViewHolder(binding.root) {

            init {
                binding.root.setOnClickListener {
                    // A tap can arrive while the row is being removed or before layout, when
                    // bindingAdapterPosition is NO_POSITION. Such taps are ignored.
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }

                    listener.onPositionSelected(bindingAdapterPosition)
                }
            }
        }
    }
}

// AppFragment's back handling under the name onBackPressed uses.
private val AppFragment.isBackHandled get() = isBackHandled()

// The drawer row's views under the names this adapter uses.
private val ViewDrawerItemBinding.icon get() = ivIcon
private val ViewDrawerItemBinding.thumb get() = ivIconBg
private val ViewDrawerItemBinding.title get() = tvName
private val ViewDrawerItemBinding.desc get() = tvDesc

// Preference reads and writes (util.Analytics) under the names this file uses.
private fun Spfs.read(default: Any?, key: String, category: String) = get(default, key, category)
/**
 * Reads return Any?, so each call site casts the value to the type of its default. Writes use the
 * same key and category pairs as the reads.
 */
private fun Spfs.write(value: Any?, key: String, category: String) = put(value, key, category)

// The product details of the billing view model. Billing 4 has one price per product: its
// SkuDetails stands for the one offer with one pricing phase that showLicenseDialog reads.
private val BillingViewModel.productDetails get() = licenseStatuses
private val SkuDetails.subscriptionOfferDetails get() = listOf(this)
private val SkuDetails.pricingPhases get() = this
private val SkuDetails.pricingPhaseList get() = listOf(this)
private val SkuDetails.formattedPrice: String get() = price

// The saved licence (License.load) and its status under the names this file uses.
private fun License.Companion.current() = load()
/**
 * showLicenseDialog treats a state of 2 as an active licence.
 */
private val License.state get() = status
