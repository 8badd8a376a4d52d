/*
 * A contacts backup and restore screen with two buttons. A tap is stored and handed to the hosting
 * DialogHostActivity, which gets a ContactsRestoreLambda built from this fragment. checkPermission
 * checks the contact permissions, the network and whether a run is already going, then starts the
 * backup or restore work on the IO dispatcher. exportContacts writes every contact as a line-based
 * record file named backupcontact in app-private storage, and importContacts reads that file back
 * into the contacts provider. The compress, decompress, encrypt and decrypt methods move the data
 * between backupcontact, backupcontact.gz and encryptbackupcontact.gz, and each one deletes its
 * input once it is done. The isStopped flag, set in onPause, makes the export and import loops
 * throw, which halts work when the screen goes away.
 */
package app.ui

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.loader.content.CursorLoader
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import app.callback.ForwardingCallback
import app.callback.PermissionCallback
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.dialog.CipherProvider
import app.license.License
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ContactsMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import util.Analytics
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

/**
 * A screen fragment that is also the click listener for its backup and restore buttons. Its flags
 * are shared with the coroutine helpers it starts, which receive this fragment as their argument.
 */
class ContactsMainFragment : AppFragment(), View.OnClickListener {
    /**
     * Holds the inflated views from onCreateView until onDestroyView, so the binding!! uses below
     * are only valid while the view exists. Inside the class this member shadows the file-level
     * binding extension, which binds again from requireView().
     */
    private var binding: ContactsMainBinding? = null
    /**
     * Remembers which button started the flow. checkPermission may run later, through dialog
     * callbacks or a retry, and reads this to tell backup from restore. While it is null,
     * checkPermission returns before starting anything.
     */
    private var lastClickedView: View? = null
    /**
     * True from onPause until the next onResume. exportContacts and importContacts check it once
     * per record and throw IllegalAccessException when it is set.
     */
    var isStopped: Boolean = false
    /**
     * This flag and isRestoring are set to true just before a run starts. While either one is
     * true, checkPermission only shows a busy toast. Within this class they are only ever set to
     * true, so something must clear them or every later tap ends at that toast.
     */
    var isBackingUp: Boolean = false
    var isRestoring: Boolean = false

    /**
     *  Service required permissions
     */
    private val requiredPermissions =
        arrayOf(
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
        )

    /**
     *  To receive permission result
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            PermissionCallback(10, this)
        )

    /**
     *  To receive the result of going to "Settings - Permissions"
     */
    private val settingsLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ForwardingCallback(11, this)
        )


    /**
     * Inflates without attaching to the container, because the fragment framework adds the
     * returned root view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ContactsMainBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * Drops the views so they are not held past the view lifecycle. Any binding!! in this class
     * after this point throws.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Clears isStopped so a new export or import can get past its per-record check. Refreshes the
     * last backup time label each time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        isStopped = false
        // Reads the stored backup time with 0 as the default and expects the stored value to be a
        // Long, because the cast fails for any other type.
        val dateLong = Analytics.get(0L, "DataManagerContactsRemoteBackupTime", "DataManagerCategory") as Long
        // A value of 0 means no backup has been recorded and shows "-". Any other value is taken
        // as epoch milliseconds and shown in the yyyy/MM/dd HH:mm:ss pattern in the default
        // locale.
        val dateStr = if (dateLong == 0L) "-" else SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(dateLong))
        binding!!.apply {
            tvDescriptionValue.text = dateStr
        }
    }

    /**
     * Setting isStopped makes a running export or import throw at its next record. The progress
     * ring and its text are reset so a half-finished state is not shown on return.
     */
    override fun onPause() {
        super.onPause()
        isStopped = true
        // tvRecord here is the file-level alias for progressText, so this clears the same text the
        // progress helpers write to.
        binding!!.apply {
            circularProgressBar.progress = 0F
            circularProgressBar.setIndeterminateMode(false)
            tvRecord.text = ""
        }
        // Undoes the keep-screen-on flag that checkPermission adds when a run starts.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Both buttons share this fragment's onClick. Which one was pressed is decided later from
     * lastClickedView's id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Add listeners
        binding!!.apply {
            bBackup.setOnClickListener(this@ContactsMainFragment)
            bRestore.setOnClickListener(this@ContactsMainFragment)
        }
    }

    /**
     * Stores the tapped view before anything else, because the service check below finishes
     * asynchronously and checkPermission reads the view afterward. The cast requires the host to
     * be a DialogHostActivity and throws for any other activity.
     */
    override fun onClick(view: View?) {
        lastClickedView = view
        (requireActivity() as DialogHostActivity).runCallback {
            (requireActivity() as DialogHostActivity).onServiceReady(License.ServiceType.CONTACTS_MANAGEMENT, ContactsRestoreLambda(this@ContactsMainFragment))
        }
    }

    /**
     * The base name for all three backup files in filesDir: the plain file, the .gz file, and the
     * encrypt-prefixed .gz file. exportContacts writes the same name as a literal, so the two must
     * change together.
     */
    private val contactBkName: String = "backupcontact"

    /**
     *  Check permissions and network, then start the backup or restore of the clicked button
     */
    fun checkPermission() {
        // Stops at the first permission that is not granted. It then either shows the rationale
        // dialog or launches the multi-permission request, and returns. Nothing past this loop
        // runs until every permission is granted on a later call.
        for (permission in requiredPermissions)
            when {
                ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED -> {
                    // Required permission denied, check rationale
                    if (shouldShowRequestPermissionRationale(requiredPermissions[0])) {
                        // User denied permission here, request again with rationale
                        val message = getString(R.string.app_permission_request, getString(R.string.app_permission_storage))
                        // On the positive button, opens this app's system settings page. The
                        // result returns through settingsLauncher, which forwards it with request
                        // code 11. A direct permission request reports back through
                        // permissionLauncher with code 10.
                        AppDialogs.showMessageDialog(requireActivity(), message, true, object : AppDialogs.DialogAction {
                            override fun onResult(vararg params: Any?) {
                                if (params[0] == DialogInterface.BUTTON_POSITIVE) {
                                    // User want to allow, go to settings
                                    settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
                                }
                            }
                        })
                    } else {
                        // Request the permission
                        permissionLauncher.launch(requiredPermissions)
                    }
                    // Only one prompt is shown per call. The network, busy and button checks below
                    // wait until checkPermission runs again.
                    return
                }
            }
        // Check network connection
        if (!DeviceUtils.isNetworkConnected(false)) {
            // The retry button calls checkPermission from the top, so the permissions are checked
            // again before the network is tested again.
            AppDialogs.showNetworkErrorDialog(requireActivity(), object : AppDialogs.DialogAction {
                override fun onResult(vararg params: Any?) {
                    if (params[0] == DialogInterface.BUTTON_POSITIVE)
                        checkPermission()
                }
            })
            return
        }
        // Quick double click check
        if (isBackingUp || isRestoring) {
            // The toast names whichever run is active. If both flags were set, the backup message
            // wins.
            Toast.makeText(requireActivity(), if (isBackingUp) R.string.datamanager_contacts_backuping else R.string.datamanager_contacts_restoring, Toast.LENGTH_LONG).show()
            return
        }
        // Keeps the display awake for the whole run. It is set before the backup confirmation
        // dialog, and onPause clears it.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A null view means no button was recorded, so nothing is started.
        val button = lastClickedView ?: return
        when (button.id) {
            // A backup asks for confirmation first. Only the positive button sets the flag and
            // starts the work.
            R.id.b_backup -> {
                // Ask the user to confirm before backing up
                AppDialogs.showMessageResDialog(requireActivity(), R.string.datamanager_contacts_backup_agree, true, object : AppDialogs.DialogAction {
                    override fun onResult(vararg params: Any?) {
                        if (params[0] == DialogInterface.BUTTON_POSITIVE) {
                            // The flag is set on the main thread before launching, so a second tap
                            // that arrives while the work runs stops at the busy check above.
                            isBackingUp = true
                            // Launched in lifecycleScope, so the coroutine is cancelled with the
                            // fragment's lifecycle. The actual work runs on the IO dispatcher, off
                            // the main thread.
                            lifecycleScope.launch(Dispatchers.Main) {
                                withContext(Dispatchers.IO) {
                                    ContactsBackupCoroutine(this@ContactsMainFragment)
                                        .run()
                                }
                            }
                        }
                    }
                })
            }
            // A restore starts right away, with no confirmation dialog. The busy flag is set
            // before launching, as with a backup.
            R.id.b_restore -> {
                isRestoring = true
                lifecycleScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        // Only the constructor of ContactsRestoreCoroutine is invoked here, on an
                        // IO thread, with this fragment as its argument.
                        ContactsRestoreCoroutine(this@ContactsMainFragment)
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread
     */
    suspend fun showEmptyResultOnMain() {
        // Switches to the main thread so ContactsEmptyResultCoroutine is constructed there. The
        // calling coroutine suspends until that returns.
        withContext(Dispatchers.Main) { ContactsEmptyResultCoroutine(this@ContactsMainFragment) }
    }

    /**
     *  Copy every data from input to output
     */
    private fun copyStream(input: InputStream, output: OutputStream) {
        // Copies in 4 KiB chunks until read returns -1. For example, a 10,000-byte input is read
        // as 4096, 4096 and 1808 bytes, then -1.
        val bufferSize = 1024 * 4
        val buffer = ByteArray(bufferSize)
        var num = input.read(buffer, 0, bufferSize)
        while (num != -1) {
            output.write(buffer, 0, num)
            num = input.read(buffer, 0, bufferSize)
        }
        // Both streams are closed here, so callers hand over ownership and must not reuse them.
        // Closing the output is what makes GZIPOutputStream write its trailer and
        // CipherOutputStream write its final block.
        output.flush()
        output.close()
        input.close()
    }

    /**
     * Compress backup to gz file
     */
    fun compressBackupFile(): Boolean {
        // Turns backupcontact into backupcontact.gz. The result is true only if the plain file
        // existed and was deleted after the copy. If it was missing, nothing is written and false
        // is returned.
        val oriFile = File(requireContext().filesDir, contactBkName)
        if (oriFile.exists()) {
            val input: InputStream = BufferedInputStream(FileInputStream(oriFile))
            // openFileOutput in MODE_PRIVATE truncates any earlier backupcontact.gz before
            // writing.
            val output: OutputStream = GZIPOutputStream(BufferedOutputStream(requireContext().openFileOutput("$contactBkName.gz", Context.MODE_PRIVATE)))
            copyStream(input, output)
        }
        // The delete comes after copyStream returns. If the copy throws, the exception leaves
        // before this line and the plain file stays in place.
        return oriFile.exists() && oriFile.delete()
    }

    /**
     * Decompress backup to original backup file
     */
    fun decompressBackupFile(): Boolean {
        // Turns backupcontact.gz back into backupcontact, replacing any existing plain file, and
        // deletes the .gz file on success. A missing .gz file returns false and leaves everything
        // unchanged.
        val gzFile = File(requireContext().filesDir, "$contactBkName.gz")
        if (gzFile.exists()) {
            // GZIPInputStream reads the gzip header in its constructor, so a file that is not gzip
            // throws here, before the output file is opened.
            val input: InputStream = GZIPInputStream(FileInputStream(gzFile))
            val output: OutputStream = BufferedOutputStream(requireContext().openFileOutput(contactBkName, Context.MODE_PRIVATE))
            copyStream(input, output)
        }
        return gzFile.exists() && gzFile.delete()
    }

    /**
     * Encrypt backup gz to the encrypted backup file
     */
    fun encryptBackupFile(): Boolean {
        // Encrypts backupcontact.gz into encryptbackupcontact.gz and deletes the .gz file
        // afterward. The ObjectOutputStream adds a stream header and block-data framing around the
        // raw bytes, so the encrypted payload is that framing rather than bare gzip. Only
        // decryptBackupFile's matching ObjectInputStream over CipherInputStream can read it back.
        val gzFile = File(requireContext().filesDir, "$contactBkName.gz")
        if (gzFile.exists()) {
            val input: InputStream = BufferedInputStream(FileInputStream(gzFile))
            val output: OutputStream =
                ObjectOutputStream(CipherOutputStream(requireContext().openFileOutput("encrypt$contactBkName.gz", Context.MODE_PRIVATE),
                        CipherProvider.encryptCipher))
            copyStream(input, output)
        }
        // Returns false when there was no .gz file to encrypt. Otherwise it reports whether the
        // .gz file was deleted.
        return gzFile.exists() && gzFile.delete()
    }

    /**
     * Decrypt the encrypted backup file to gz
     */
    fun decryptBackupFile(): Boolean {
        // Reverses encryptBackupFile. It decrypts with CipherProvider.decryptCipher, which must
        // match the encrypt cipher, writes backupcontact.gz, and deletes the encrypted file on
        // success.
        val bkName = "encrypt$contactBkName.gz"
        val encryptFile = File(requireContext().filesDir, bkName)
        if (encryptFile.exists()) {
            val cInput = ObjectInputStream(CipherInputStream(FileInputStream(encryptFile), CipherProvider.decryptCipher))
            val output: OutputStream = BufferedOutputStream(requireContext().openFileOutput("$contactBkName.gz", Context.MODE_PRIVATE))
            copyStream(cInput, output)
        }
        return encryptFile.exists() && encryptFile.delete()
    }

    /**
     * Writes every contact from the provider to backupcontact and returns the number of contact
     * rows found. Zero means no file was written. It blocks the calling thread and is meant to run
     * on the IO dispatcher.
     */
    fun exportContacts(): Int {
        // The CursorLoaders below are created on this worker thread and need a Looper on it. IO
        // dispatcher threads have none until prepare is called, and calling it only when absent
        // avoids preparing the same thread twice.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        // loadInBackground runs the query synchronously on this thread. The projection is null, so
        // all columns are returned, sorted by display name.
        val cursor = CursorLoader(requireContext(), ContactsContract.Contacts.CONTENT_URI, null, null, null,
            ContactsContract.Contacts.DISPLAY_NAME).loadInBackground()
        // A null cursor is treated like an empty one: no file is written and 0 is returned.
        val exportTotal: Int = cursor?.count ?: 0
        var exportCount = 0

        Logger.info("ExportFile = $exportTotal")

        if (exportTotal > 0) {
            // Writes the same name as contactBkName. MODE_PRIVATE truncates the file, so each
            // export replaces the previous one.
            val contactFile = requireContext().openFileOutput("backupcontact", Context.MODE_PRIVATE)
            // The header has the form BEGIN;total;sim count. The sim count is always 0 here; for 3
            // contacts the line is BEGIN;3;0. importContacts reads the total and logs both
            // numbers.
            contactFile.write("BEGIN;$exportTotal;0\n".toByteArray())
            while (cursor?.moveToNext() == true) {
                // Aborts the whole export when the screen has paused. The exception propagates to
                // the caller.
                if (isStopped) {
                    throw IllegalAccessException()
                }
                // Counts every cursor row, including rows skipped below for an empty id or name,
                // so the progress count can reach exportTotal.
                exportCount++
                lifecycleScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO){
                        if (view?.parent != null) ExportProgressContinuation(
                            this@ContactsMainFragment,
                            exportTotal,
                            exportCount
                        )
                    }
                }
                // Rows with an empty id or name produce no record but are still counted in the
                // header total. The importer's total therefore comes from the header, not from the
                // number of records.
                val id: String? = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val name: String? = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                // Each record is written as CONTACT_BEGIN, the name, then the sections PHONE,
                // EMAIL, NOTE, POSTAL, IM and ORG in that order, each wrapped in _BEGIN and _END
                // lines, then CONTACT_END. importContacts requires exactly this order.
                if (!id.isNullOrEmpty() && !name.isNullOrEmpty()) {
                    // Go through all the content, start with base information, first phone base
                    contactFile.write("CONTACT_BEGIN\n".toByteArray())

                    // The name takes one line. importContacts reads exactly one line after
                    // CONTACT_BEGIN as the name.
                    contactFile.write("$name\n".toByteArray())

                    contactFile.write("PHONE_BEGIN\n".toByteArray())

                    // A separate query per contact, filtered by the contact's id and bound as a
                    // selection argument.
                    val phone_cursor = CursorLoader(requireContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null).loadInBackground()
                    while (phone_cursor?.moveToNext() == true) {
                        // Get phone number
                        val type = phone_cursor.getString(phone_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
                        // Each phone entry is written as TYPE;NUMBER, where TYPE is the provider's
                        // numeric type as text; a mobile number, for example, starts with 2;. The
                        // importer splits on the first two fields.
                        val number = phone_cursor.getString(phone_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        // Split each data fields with ;
                        contactFile.write("$type;$number\n".toByteArray())
                    }
                    phone_cursor?.close()

                    contactFile.write("PHONE_END\n".toByteArray())

                    // Email
                    contactFile.write("EMAIL_BEGIN\n".toByteArray())

                    // Emails use the same TYPE;value line layout as phones.
                    val email_cursor = CursorLoader(requireContext(), ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null).loadInBackground()
                    while (email_cursor?.moveToNext() == true) {
                        // Get email address
                        val type = email_cursor.getString(email_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))
                        val address = email_cursor.getString(email_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))
                        // Split each data fields with ;
                        contactFile.write("$type;$address\n".toByteArray())
                    }

                    email_cursor?.close()

                    contactFile.write("EMAIL_END\n".toByteArray())

                    // Notes are read from the Data table
                    contactFile.write("NOTE_BEGIN\n".toByteArray())

                    // Notes are Data rows for this contact with the Note mimetype. DATA1 holds the
                    // note text, and each note row is written as its own line.
                    val note_cursor = CursorLoader(requireContext(), ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        arrayOf(id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE), null).loadInBackground()
                    while (note_cursor?.moveToNext() == true) {
                        // Get note here
                        val note = note_cursor.getString(note_cursor.getColumnIndex(ContactsContract.Data.DATA1))
                        contactFile.write("$note\n".toByteArray())
                    }
                    note_cursor?.close()

                    contactFile.write("NOTE_END\n".toByteArray())

                    // Getting address here, need to get all the address detail items
                    contactFile.write("POSTAL_BEGIN\n".toByteArray())

                    // SipAddress.CONTACT_ID names the same contact_id column as Data.CONTACT_ID.
                    // Together with the mimetype argument, the filter selects this contact's
                    // structured postal rows.
                    val address_cursor = CursorLoader(requireContext(), ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.SipAddress.CONTACT_ID + " = ? AND "
                               + ContactsContract.Data.MIMETYPE + " = ?", arrayOf(id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE), null).loadInBackground()
                    while (address_cursor?.moveToNext() == true) {
                        // Get address details here
                        val pobox = address_cursor.getString(address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX))
                        val street = address_cursor.getString(address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                        val city = address_cursor.getString(address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                        val region = address_cursor.getString(address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION))
                        val postCode = address_cursor.getString(address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))
                        val country = address_cursor.getString(address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))
                        val type = address_cursor.getString(address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))

                        // Join by ;
                        // pobox; street; city; region; postcode; country; type
                        // (a missing field is written empty and a multi-line one on one line: the
                        // restore reads an address a line)
                        contactFile.write(listOf(pobox, street, city, region, postCode, country, type)
                            .joinToString(";", postfix = "\n") { it.orEmpty().lines().joinToString(" ") }.toByteArray())
                    }
                    address_cursor?.close()

                    contactFile.write("POSTAL_END\n".toByteArray())

                    contactFile.write("IM_BEGIN\n".toByteArray())

                    // Im.DATA is the data column holding the IM handle. The line is TYPE;handle,
                    // like phones and emails.
                    val im_cursor = CursorLoader(requireContext(), ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Im.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        arrayOf(id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE), null).loadInBackground()
                    while (im_cursor?.moveToNext() == true) {
                        // Get IM Type here
                        val type = im_cursor.getString(im_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE))
                        val imAddress = im_cursor.getString(im_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA))
                        // Join by ;
                        contactFile.write("$type;$imAddress\n".toByteArray())
                    }

                    im_cursor?.close()

                    contactFile.write("IM_END\n".toByteArray())

                    contactFile.write("ORG_BEGIN\n".toByteArray())

                    // Organization rows keep only company and title.
                    val org_cursor = CursorLoader(requireContext(), ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        arrayOf(id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE), null).loadInBackground()
                    while (org_cursor?.moveToNext() == true) {
                        // Get organization and title here
                        val orgName = org_cursor.getString(org_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY))
                        val role = org_cursor.getString(org_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE))
                        // Join by ;
                        contactFile.write("${orgName.orEmpty()};${role.orEmpty()}\n".toByteArray())
                    }

                    org_cursor?.close()

                    contactFile.write("ORG_END\n".toByteArray())

                    contactFile.write("CONTACT_END\n".toByteArray())
                }
            }

            // Add END at the end of contact list to indicate the file end
            contactFile.write("END".toByteArray())
            // END is written without a trailing newline. The importer compares the whole line, so
            // it still matches.
            contactFile.close()

            cursor?.close()
        }

        // Returns the header total, the number of contact rows, not the number of records written.
        return exportTotal
    }

    /**
     * Restores contacts from backupcontact and returns the total taken from the file's header. It
     * returns 0 if the file is missing or does not start with BEGIN. Like exportContacts, it
     * blocks and expects a worker thread.
     */
    fun importContacts(): Int {
        // The per-contact name lookups use CursorLoader on this thread, so a Looper is prepared
        // when the thread has none.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        // Restore from backupcontact, contacts whose name already exists are skipped
        val size: Int
        var importTotal = 0
        var importCount = 0
        var duplicateCount = 0

        // Reads only the plain file. decryptBackupFile and decompressBackupFile must already have
        // produced it.
        val contactFile = File(requireContext().filesDir, contactBkName)
        if (contactFile.exists()) {
            // Read as UTF-8, which matches the writer, since Kotlin's toByteArray() defaults to
            // UTF-8.
            val reader = BufferedReader(InputStreamReader(FileInputStream(contactFile), Charsets.UTF_8))
            var details: List<String>
            var line: String?

            line = reader.readLine()
            details = line.split(";")

            // Any first line other than a BEGIN header skips the wipe and the import, leaving
            // contacts untouched.
            if (details[0] == "BEGIN") {
                // For the header BEGIN;3;0, size and importTotal become 3, simSize becomes 0, and
                // the log shows phone count 3.
                size = details[1].toInt()
                importTotal = size
                val simSize = details[2].toInt()
                Logger.info("Sim count = $simSize, Phone count = ${size - simSize}")
                // Delete all contacts and import all
                requireContext().contentResolver.delete(
                    Uri.parse("${ContactsContract.RawContacts.CONTENT_URI}?${ContactsContract.CALLER_IS_SYNCADAPTER}=true"),
                    ContactsContract.RawContacts._ID + ">0", null)

                // The delete just above runs before any record is read. With
                // CALLER_IS_SYNCADAPTER=true, raw contacts are removed outright instead of being
                // flagged as deleted. Each contact is then applied in its own batch, so an
                // exception partway through leaves only the contacts inserted before it.
                while (true) {
                    line = reader.readLine()
                    // Stops at END, or at end of file when END is missing. Lines outside a record
                    // fall through the when, which has no other branch, and are ignored.
                    if (line == null || line == "END") {
                        break
                    }
                    // Aborts the import once the screen has paused, checked once per line read at
                    // this level.
                    if (isStopped) {
                        throw IllegalAccessException()
                    }
                    when (line) {
                        "CONTACT_BEGIN" -> {
                            // Counts every record, including duplicates that are skipped, so the
                            // progress count matches the header total.
                            importCount++
                            lifecycleScope.launch(Dispatchers.Main) {
                                withContext(Dispatchers.IO){
                                    // Progress updates run on IO and only while the view is still
                                    // attached.
                                    if (view?.parent != null) ImportProgressUpdater(
                                        this@ContactsMainFragment,
                                        importTotal,
                                        importCount
                                    )
                                        .update()
                                }
                            }
                            // Start to insert this contact info
                            val operations = ArrayList<ContentProviderOperation>()

                            // First is name
                            line = reader.readLine()
                            val nameFromBk = line
                            // Looks up existing contacts whose display name exactly equals the
                            // backed-up name.
                            val cursor = CursorLoader(requireContext(), ContactsContract.Contacts.CONTENT_URI,
                                arrayOf(
                                    ContactsContract.Contacts._ID,
                                    ContactsContract.Contacts.DISPLAY_NAME
                                ),
                                ContactsContract.Contacts.DISPLAY_NAME + "=?", arrayOf(nameFromBk),
                                ContactsContract.Contacts.DISPLAY_NAME).loadInBackground()

                            // Check if this contact has been added
                            val count: Int = cursor?.count ?: 0
                            // On a match the record is skipped. continue returns to the outer
                            // loop, which then reads this record's remaining lines; none of them
                            // equals CONTACT_BEGIN, so they are ignored up to the next record.
                            if (count > 0) {
                                // Duplicate contact exists
                                duplicateCount++
                                cursor?.moveToFirst()
                                // The id of the first match is read only for the log line.
                                val cId = cursor?.getString(0)
                                cursor?.close()
                                Logger.info("$nameFromBk is in contact list and the contact_id is $cId")
                                continue
                            } else {
                                cursor?.close()
                                // First default with 0 for new contact
                                operations.add(
                                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                                        .build()
                                )

                                // Back reference 0 takes the raw contact id produced by operation
                                // 0, the RawContacts insert. Every Data row in this batch attaches
                                // to the new raw contact, so the RawContacts insert must stay
                                // first in the list.
                                operations.add(
                                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                            ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                                        )
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nameFromBk).build()
                                )

                                // Phone start
                                line = reader.readLine()
                                // The sections must come in the writer's order. A missing or
                                // out-of-order marker throws an Exception named after the marker,
                                // which ends the whole import.
                                if (line == null || line != "PHONE_BEGIN") {
                                    Logger.error("Error: Format is error in PHONE_BEGIN, line = $line\n")
                                    throw Exception("PHONE_BEGIN")
                                }

                                // Stay here to get the phone infos, end with phone_end
                                line = reader.readLine()
                                // Reads rows until PHONE_END. If the file ends early, the loop
                                // ends on null, and the next marker check throws.
                                while (line != null && line != "PHONE_END") {
                                    // A line such as 2;value splits into a type and a number. A
                                    // line with no semicolon throws at index 1, and any fields
                                    // after the second are ignored.
                                    details = line.split(";")
                                    val type = details[0]
                                    val number = details[1]

                                    operations.add(
                                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                            .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                            )
                                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build()
                                    )
                                    line = reader.readLine()
                                }

                                // Get email with mime_type and address
                                line = reader.readLine()
                                // Checked only after the PHONE_END line has been consumed by the
                                // loop above.
                                if (line == null || line != "EMAIL_BEGIN") {
                                    Logger.error("Error: Format is error in EMAIL_BEGIN, line = $line\n")
                                    throw Exception("EMAIL_BEGIN")
                                }
                                // Stay here to get the email infos, end with email_end
                                line = reader.readLine()
                                // Same TYPE;value layout as phones, ending at EMAIL_END.
                                while (line != null && line != "EMAIL_END") {
                                    details = line.split(";")
                                    val type = details[0]
                                    val address = details[1]

                                    operations.add(
                                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                            .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                            )
                                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, address).build()
                                    )
                                    line = reader.readLine()
                                }

                                // Get note here
                                line = reader.readLine()
                                // Checked right after EMAIL_END.
                                if (line == null || line != "NOTE_BEGIN") {
                                    Logger.error("Error: Format is error in NOTE_BEGIN, line = $line\n")
                                    throw Exception("NOTE_BEGIN")
                                }
                                // Stay here to get the note infos, end with note_end
                                line = reader.readLine()
                                // Each line up to NOTE_END becomes its own Note row, with the
                                // whole line as the text and no splitting.
                                while (line != null && line != "NOTE_END") {
                                    val note = line
                                    operations.add(
                                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                            .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                                            )
                                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note).build()
                                    )

                                    // Read next line
                                    line = reader.readLine()
                                }

                                // Get address here
                                line = reader.readLine()
                                // Checked right after NOTE_END.
                                if (line == null || line != "POSTAL_BEGIN") {
                                    Logger.error("Error: Format is error in POSTAL_BEGIN, line = $line\n")
                                    throw Exception("POSTAL_BEGIN")
                                }
                                line = reader.readLine()
                                // Each line must split into at least seven fields.
                                while (line != null && line != "POSTAL_END") {
                                    // Kotlin's split keeps empty trailing parts, so a line of six
                                    // semicolons gives seven empty strings. Empty fields are
                                    // stored as empty text, not null.
                                    details = line.split(";")
                                    val pobox = details[0]
                                    val street = details[1]
                                    val city = details[2]
                                    val region = details[3]
                                    val postCode = details[4]
                                    val country = details[5]
                                    val type = details[6]

                                    operations.add(
                                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                            .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                                            )
                                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, pobox)
                                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street)
                                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city)
                                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region)
                                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postCode)
                                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country)
                                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
                                            .build()
                                    )
                                    line = reader.readLine()
                                }

                                // Get IM
                                line = reader.readLine()
                                // Checked right after POSTAL_END.
                                if (line == null || line != "IM_BEGIN") {
                                    Logger.error("Error: Format is error in IM_BEGIN, line = $line\n")
                                    throw Exception("IM_BEGIN")
                                }
                                // Stay here to get the IM infos, end with im_end
                                line = reader.readLine()
                                // TYPE;handle lines up to IM_END, stored with Im.DATA as the
                                // handle column.
                                while (line != null && line != "IM_END") {
                                    details = line.split(";")
                                    val type = details[0]
                                    val address = details[1]

                                    operations.add(
                                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                            .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
                                            )
                                            .withValue(ContactsContract.CommonDataKinds.Im.TYPE, type)
                                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, address).build()
                                    )
                                    line = reader.readLine()
                                }

                                // Get organization part
                                line = reader.readLine()
                                // Checked right after IM_END.
                                if (line == null || line != "ORG_BEGIN") {
                                    Logger.error("Error: Format is error in ORG_BEGIN, line = $line\n")
                                    throw Exception("ORG_BEGIN")
                                }
                                // Stay here until org_end
                                line = reader.readLine()
                                // Lines are company;title. The writer's orEmpty makes sure both
                                // fields exist, so a company with no title is written as
                                // <company>; and splits into two parts.
                                while (line != null && line != "ORG_END") {
                                    details = line.split(";")
                                    val org = details[0]
                                    val title = details[1]

                                    operations.add(
                                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                            .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                                            )
                                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org)
                                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title).build()
                                    )
                                    line = reader.readLine()
                                }

                                // End with contact_end(only this one)
                                line = reader.readLine()
                                // Exactly one CONTACT_END must follow ORG_END. Anything else
                                // throws.
                                if (line == null || line != "CONTACT_END") {
                                    Logger.error("Error: Format is error in CONTACT_END, line = $line\n")
                                    throw Exception("CONTACT_END")
                                }

                                // Applies this contact's operations as one batch. Provider
                                // failures propagate and stop the import, and contacts already
                                // applied stay in place.
                                requireContext().contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
                            }
                        }
                    }
                }
                // Reached when the loop ends at END or at end of file.
                reader.close()
            }
        }

        // Logs the header total and how many records were skipped as existing names.
        Logger.info("ImportFile = $importTotal, duplicated count = $duplicateCount")

        // Returns the header total, not the number of contacts inserted. With a header total of 5
        // and 2 duplicates, it returns 5 although 3 contacts were inserted.
        return importTotal
    }
}

/** The screen's views, for the helpers outside the fragment; valid while its view exists. */
val ContactsMainFragment.binding: ContactsMainBinding
    get() = ContactsMainBinding.bind(requireView())

// The helpers' names for the percentage under the ring and for the last backup time
val ContactsMainBinding.statusText: TextView get() = progressText
/**
 * statusText, tvRecord and tvProgress all point at the same progressText view, so writing any one
 * of them, as onPause does through tvRecord, changes the same text.
 */
val ContactsMainBinding.tvRecord: TextView get() = progressText
val ContactsMainBinding.tvProgress: TextView get() = progressText
/**
 * The same view that onResume fills with the last backup time.
 */
val ContactsMainBinding.backupTimeText: TextView get() = tvDescriptionValue

/**
 * Exposes the ring's indeterminateMode property as a method call. onPause passes false so the ring
 * stops spinning before its progress is reset.
 */
fun CircularProgressBar.setIndeterminateMode(indeterminate: Boolean) {
    indeterminateMode = indeterminate
}
