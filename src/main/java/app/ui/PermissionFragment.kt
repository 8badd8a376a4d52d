/*
 * Shows the permission overview screen, with five progress rings and clickable rows for account,
 * contacts, detection, location and message. onCreateView looks up every view of the layout and
 * keeps a binding. onViewCreated then hides four of the rings, resets four per-group permission
 * lists and makes this fragment the click listener of the five rows. Any row click goes through
 * the host DialogHostActivity as a PERMISSION_DETECTOR service request. A static map assigns
 * permission names to the group indices 0 to 3 that key those lists.
 */
package app.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralsavo.sd3prj.premium.databinding.ViewPermissionMainBinding
import app.license.License.ServiceType
import com.ralsavo.sd3prj.premium.R
import com.mikhaellopez.circularprogressbar.CircularProgressBar

/**
 * Must be hosted by a DialogHostActivity, because onClick casts the activity to that type.
 */
class PermissionFragment : AppFragment(), View.OnClickListener {
    /**
     * Keyed by the same group indices as permissionGroups. onViewCreated puts a fresh empty list
     * under each key from 0 to 3, so a recreated view starts from empty lists, and any key outside
     * that range reads as null.
     */
    val permissionsByGroup = HashMap<Int, ArrayList<String>>()
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists; the !! uses below rely on that lifecycle order.
     */
    var binding: ViewPermissionMainBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false: the container only supplies layout params, and the fragment
        // manager adds the returned view itself.
        val view = inflater.inflate(R.layout.view_permission_main, container, false)

        // Every view of the layout is required; the first one missing is reported by its resource name
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup throws as soon as its id is absent, before any binding is kept. For example,
        // a layout without cl_detect fails with a message ending in ":id/cl_detect".
        val accountStatus = view.findViewById<CircularProgressBar>(R.id.c_account_status)
            ?: throw missingView(R.id.c_account_status)
        val contactsStatus = view.findViewById<CircularProgressBar>(R.id.c_contacts_status)
            ?: throw missingView(R.id.c_contacts_status)
        val locationStatus = view.findViewById<CircularProgressBar>(R.id.c_location_status)
            ?: throw missingView(R.id.c_location_status)
        val messageStatus = view.findViewById<CircularProgressBar>(R.id.c_message_status)
            ?: throw missingView(R.id.c_message_status)
        val statusBar = view.findViewById<CircularProgressBar>(R.id.circularProgressBar)
            ?: throw missingView(R.id.circularProgressBar)
        val clAccount = view.findViewById<ConstraintLayout>(R.id.cl_account)
            ?: throw missingView(R.id.cl_account)
        val clContacts = view.findViewById<ConstraintLayout>(R.id.cl_contacts)
            ?: throw missingView(R.id.cl_contacts)
        val clDetection = view.findViewById<ConstraintLayout>(R.id.cl_detect)
            ?: throw missingView(R.id.cl_detect)
        val clLocation = view.findViewById<ConstraintLayout>(R.id.cl_location)
            ?: throw missingView(R.id.cl_location)
        val clMessage = view.findViewById<ConstraintLayout>(R.id.cl_message)
            ?: throw missingView(R.id.cl_message)
        val summaryLayout = view.findViewById<ConstraintLayout>(R.id.cl_summary)
            ?: throw missingView(R.id.cl_summary)
        val ivAccount = view.findViewById<AppCompatImageView>(R.id.iv_account)
            ?: throw missingView(R.id.iv_account)
        val ivContacts = view.findViewById<AppCompatImageView>(R.id.iv_contacts)
            ?: throw missingView(R.id.iv_contacts)
        val ivDivider = view.findViewById<AppCompatImageView>(R.id.iv_divider)
            ?: throw missingView(R.id.iv_divider)
        val ivLocation = view.findViewById<AppCompatImageView>(R.id.iv_location)
            ?: throw missingView(R.id.iv_location)
        val ivMain = view.findViewById<AppCompatImageView>(R.id.iv_main)
            ?: throw missingView(R.id.iv_main)
        val ivMainBackground = view.findViewById<AppCompatImageView>(R.id.iv_main_background)
            ?: throw missingView(R.id.iv_main_background)
        val ivMessage = view.findViewById<AppCompatImageView>(R.id.iv_message)
            ?: throw missingView(R.id.iv_message)
        val scrollView = view.findViewById<ScrollView>(R.id.scrollView)
            ?: throw missingView(R.id.scrollView)
        val tvAccountCount = view.findViewById<AppCompatTextView>(R.id.tv_account_count)
            ?: throw missingView(R.id.tv_account_count)
        val tvAccountDesc = view.findViewById<AppCompatTextView>(R.id.tv_account_desc)
            ?: throw missingView(R.id.tv_account_desc)
        val tvAccountTitle = view.findViewById<AppCompatTextView>(R.id.tv_account_title)
            ?: throw missingView(R.id.tv_account_title)
        val tvContactsCount = view.findViewById<AppCompatTextView>(R.id.tv_contacts_count)
            ?: throw missingView(R.id.tv_contacts_count)
        val tvContactsDesc = view.findViewById<AppCompatTextView>(R.id.tv_contacts_desc)
            ?: throw missingView(R.id.tv_contacts_desc)
        val tvContactsTitle = view.findViewById<AppCompatTextView>(R.id.tv_contacts_title)
            ?: throw missingView(R.id.tv_contacts_title)
        val tvDescriptionTitle = view.findViewById<AppCompatTextView>(R.id.tv_description_title)
            ?: throw missingView(R.id.tv_description_title)
        val tvDescriptionValue = view.findViewById<AppCompatTextView>(R.id.tv_description_value)
            ?: throw missingView(R.id.tv_description_value)
        val tvLocationCount = view.findViewById<AppCompatTextView>(R.id.tv_location_count)
            ?: throw missingView(R.id.tv_location_count)
        val tvLocationDesc = view.findViewById<AppCompatTextView>(R.id.tv_location_desc)
            ?: throw missingView(R.id.tv_location_desc)
        val tvLocationTitle = view.findViewById<AppCompatTextView>(R.id.tv_location_title)
            ?: throw missingView(R.id.tv_location_title)
        val tvMessageCount = view.findViewById<AppCompatTextView>(R.id.tv_message_count)
            ?: throw missingView(R.id.tv_message_count)
        val tvMessageDesc = view.findViewById<AppCompatTextView>(R.id.tv_message_desc)
            ?: throw missingView(R.id.tv_message_desc)
        val tvMessageTitle = view.findViewById<AppCompatTextView>(R.id.tv_message_title)
            ?: throw missingView(R.id.tv_message_title)
        val tvStatus = view.findViewById<AppCompatTextView>(R.id.tv_status)
            ?: throw missingView(R.id.tv_status)
        val tvTitle = view.findViewById<AppCompatTextView>(R.id.tv_title)
            ?: throw missingView(R.id.tv_title)
        // The cast requires the layout's root to be a ConstraintLayout, or a ClassCastException is
        // thrown here. The binding is stored only after every lookup above has passed.
        binding = ViewPermissionMainBinding(
            view as ConstraintLayout,
            accountStatus,
            contactsStatus,
            locationStatus,
            messageStatus,
            statusBar,
            clAccount,
            clContacts,
            clDetection,
            clLocation,
            clMessage,
            tvAccountCount,
            tvContactsCount,
            tvLocationCount,
            tvMessageCount,
            tvStatus
        )
        // Returns the inflated view itself, since the binding's root is that same cast view.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the destroyed view tree; onCreateView builds a new binding if the
        // view is created again.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Replaces any lists left from an earlier view of this fragment instance.
        permissionsByGroup[0] = ArrayList()
        permissionsByGroup[1] = ArrayList()
        permissionsByGroup[2] = ArrayList()
        permissionsByGroup[3] = ArrayList()
        // INVISIBLE rather than GONE, so the hidden rings keep their space in the layout.
        binding!!.accountStatus.visibility = View.INVISIBLE
        binding!!.contactsStatus.visibility = View.INVISIBLE
        binding!!.locationStatus.visibility = View.INVISIBLE
        binding!!.messageStatus.visibility = View.INVISIBLE
        // All five rows share this fragment as listener, so onClick receives each of them; no
        // other view gets a listener here.
        binding!!.accountLayout.setOnClickListener(this)
        binding!!.contactsLayout.setOnClickListener(this)
        binding!!.detectLayout.setOnClickListener(this)
        binding!!.locationLayout.setOnClickListener(this)
        binding!!.messageLayout.setOnClickListener(this)
    }

    /**
     * Every row click takes the same path, and only the clicked view v, passed with this fragment
     * to CategoryClickAction, differs. The activity is looked up again inside the lambda when
     * runCallback runs it, and requireActivity throws IllegalStateException if the fragment is no
     * longer attached at that point.
     */
    override fun onClick(v: View) {
        (requireActivity() as DialogHostActivity).runCallback {
            (requireActivity() as DialogHostActivity).onServiceReady(ServiceType.PERMISSION_DETECTOR, CategoryClickAction(v, this))
        }
    }

    companion object {
        // Group index (0 to 3) each permission is counted under
        val permissionGroups = HashMap<String, Int>()

        /**
         * Runs once, when the class is first used, so every instance shares the map. A name not
         * put here reads as null; for example, "android.permission.INTERNET" has no group.
         */
        init {
            // Group 0 holds the location permissions.
            permissionGroups["android.permission.ACCESS_COARSE_LOCATION"] = 0
            permissionGroups["android.permission.ACCESS_FINE_LOCATION"] = 0
            // ACCESS_BACKGROUND_LOCATION and ACCESS_MEDIA_LOCATION exist from API 29 (Q), so on
            // API 28 they have no entry and read as null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionGroups["android.permission.ACCESS_BACKGROUND_LOCATION"] = 0
                permissionGroups["android.permission.ACCESS_MEDIA_LOCATION"] = 0
            }
            // Group 1 mixes account, sensor, camera, calendar, microphone and storage permissions.
            permissionGroups["android.permission.GET_ACCOUNTS"] = 1
            permissionGroups["android.permission.BODY_SENSORS"] = 1
            permissionGroups["android.permission.CAMERA"] = 1
            permissionGroups["android.permission.READ_CALENDAR"] = 1
            permissionGroups["android.permission.WRITE_CALENDAR"] = 1
            permissionGroups["android.permission.RECORD_AUDIO"] = 1
            permissionGroups["android.permission.READ_EXTERNAL_STORAGE"] = 1
            permissionGroups["android.permission.WRITE_EXTERNAL_STORAGE"] = 1
            // MANAGE_EXTERNAL_STORAGE exists from API 30 (R) and is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                permissionGroups["android.permission.MANAGE_EXTERNAL_STORAGE"] = 1
            }
            // Group 2 holds the SMS, MMS and WAP push permissions.
            permissionGroups["android.permission.READ_SMS"] = 2
            permissionGroups["android.permission.RECEIVE_SMS"] = 2
            permissionGroups["android.permission.SEND_SMS"] = 2
            permissionGroups["android.permission.RECEIVE_MMS"] = 2
            permissionGroups["android.permission.RECEIVE_WAP_PUSH"] = 2
            permissionGroups["android.permission.BROADCAST_SMS"] = 2
            // Group 3 holds the call, call log, contacts, phone state and SIP permissions.
            permissionGroups["android.permission.CALL_PHONE"] = 3
            permissionGroups["android.permission.READ_CALL_LOG"] = 3
            permissionGroups["android.permission.WRITE_CALL_LOG"] = 3
            permissionGroups["android.permission.READ_CONTACTS"] = 3
            permissionGroups["android.permission.WRITE_CONTACTS"] = 3
            permissionGroups["android.permission.READ_PHONE_STATE"] = 3
            permissionGroups["android.permission.USE_SIP"] = 3
            // READ_PHONE_NUMBERS exists from API 26 (O).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                permissionGroups["android.permission.READ_PHONE_NUMBERS"] = 3
            }
        }
    }
}

/** Builds the binding of the views looked up above; bind() finds the same views by their ids. */
private fun ViewPermissionMainBinding(root: ConstraintLayout, vararg views: View) = ViewPermissionMainBinding.bind(root)

// The names onViewCreated uses for the rows' rings and layouts
private val ViewPermissionMainBinding.accountStatus get() = cAccountStatus
private val ViewPermissionMainBinding.contactsStatus get() = cContactsStatus
private val ViewPermissionMainBinding.locationStatus get() = cLocationStatus
private val ViewPermissionMainBinding.messageStatus get() = cMessageStatus
private val ViewPermissionMainBinding.accountLayout get() = clAccount
private val ViewPermissionMainBinding.contactsLayout get() = clContacts
/**
 * The layout id cl_detect gives the generated field clDetect, while onCreateView names its local
 * clDetection.
 */
private val ViewPermissionMainBinding.detectLayout get() = clDetect
private val ViewPermissionMainBinding.locationLayout get() = clLocation
private val ViewPermissionMainBinding.messageLayout get() = clMessage
