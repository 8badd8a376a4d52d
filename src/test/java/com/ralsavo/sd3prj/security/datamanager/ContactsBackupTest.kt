/*
 * Drives ContactsMainFragment inside MainFetActivity against a LocalServer. Setup puts a fresh
 * fragment in the drawer's screen table, registers a contacts provider, grants contact
 * permissions, and stores a licence and a FET credential. Each test adds contacts through the
 * resolver, opens the screen, taps a button, waits for the result dialog tracked in
 * AppDialogs.currentDialog, and compares before and after snapshots from contacts(). The backup is
 * fetched back through APIService and decrypted with CipherProvider to check its exact text. seal
 * and upload place hand-made backups on the server to test restore failures.
 */
package com.ralsavo.sd3prj.security.datamanager

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.DialogInterface
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.dialog.CipherProvider
import app.license.License
import app.ui.ContactsMainFragment
import app.ui.MainFetActivity
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import com.ralsavo.sd3prj.security.server.ContactsStandIn
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Contacts backup and restore (fet's Contacts row): from the screen's buttons to the local server and back. */
@RunWith(RobolectricTestRunner::class)
class ContactsBackupTest {
    private lateinit var server: LocalServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val resolver get() = app.contentResolver

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        // the drawer's screens outlive a test's activity: a fresh one for this test
        @Suppress("UNCHECKED_CAST")
        (MainFetActivity::class.java.getDeclaredField("FRAGMENTS").apply { isAccessible = true }.get(null) as Array<Any?>)[2] =
            ContactsMainFragment()
        // Registered under its authority, so the resolver's RawContacts and Data URIs reach this
        // provider class.
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsStandIn.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // The licence expiry is set 86,400,000 ms ahead, one day.
        License.save(1, 2, System.currentTimeMillis() + 86_400_000)
        // The uid "u-contacts" is the account the tests later restore from and upload to directly.
        CredentialFET.setInstance("fet-ticket", "u-contacts", 0, 0)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun backupWritesEveryContactAndRestoreBringsThemBack() {
        // Ann fills every section the backup writes; Bob has only a phone, so his other sections
        // come out empty.
        add("Ann Lee", Phone.CONTENT_ITEM_TYPE to mapOf("data1" to "0912345678", "data2" to "2"),
            Email.CONTENT_ITEM_TYPE to mapOf("data1" to "ann@example.com", "data2" to "1"),
            Note.CONTENT_ITEM_TYPE to mapOf("data1" to "met at work"),
            StructuredPostal.CONTENT_ITEM_TYPE to mapOf("data5" to "PO 9", "data4" to "1 Main St", "data7" to "Taipei",
                "data8" to "TW-TPE", "data9" to "100", "data10" to "Taiwan", "data2" to "1"),
            Im.CONTENT_ITEM_TYPE to mapOf("data1" to "ann.im", "data2" to "3"),
            Organization.CONTENT_ITEM_TYPE to mapOf("data1" to "Acme", "data4" to "Engineer"))
        add("Bob", Phone.CONTENT_ITEM_TYPE to mapOf("data1" to "0933", "data2" to "1"))
        val before = contacts()
        val (activity, fragment) = open()

        tap(activity, fragment, R.id.b_backup)
        waitFor(activity) { dialog()?.isShowing == true }
        // Backup first asks for confirmation, and the positive button starts it.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.datamanager_contacts_backup_success), result(activity))
        // The description value no longer shows "-" once a backup has been made.
        assertNotEquals("-", fragment.requireView().findViewById<TextView>(R.id.tv_description_value).text.toString())
        val stored = File(app.cacheDir, "stored")
        // A CredentialSCS exists here although @Before stored only the FET one, so the backup run
        // must have obtained it.
        assertEquals(1, runBlocking { APIService.getContactsRestore(CredentialSCS.getInstance()!!.ticket, "u-contacts", stored) })
        // Decryption unwraps in reverse order of seal: cipher, then object stream, then gzip.
        val text = GZIPInputStream(ObjectInputStream(CipherInputStream(stored.inputStream(), CipherProvider.decryptCipher)))
            .reader().readText()
        // The header's second field is 2 here, with two contacts. Each contact is a name line
        // followed by six sections in fixed order, present even when empty. Phone, e-mail and IM
        // lines are "type;value", postal lines hold data5;data4;data7;data8;data9;data10;data2,
        // and org lines are "company;title".
        assertEquals("BEGIN;2;0\nCONTACT_BEGIN\nAnn Lee\nPHONE_BEGIN\n2;0912345678\nPHONE_END\nEMAIL_BEGIN\n1;ann@example.com\n" +
            "EMAIL_END\nNOTE_BEGIN\nmet at work\nNOTE_END\nPOSTAL_BEGIN\nPO 9;1 Main St;Taipei;TW-TPE;100;Taiwan;1\nPOSTAL_END\n" +
            "IM_BEGIN\n3;ann.im\nIM_END\nORG_BEGIN\nAcme;Engineer\nORG_END\nCONTACT_END\nCONTACT_BEGIN\nBob\nPHONE_BEGIN\n1;0933\n" +
            "PHONE_END\nEMAIL_BEGIN\nEMAIL_END\nNOTE_BEGIN\nNOTE_END\nPOSTAL_BEGIN\nPOSTAL_END\nIM_BEGIN\nIM_END\nORG_BEGIN\n" +
            "ORG_END\nCONTACT_END\nEND", text)

        // the device now holds other contacts
        resolver.delete(RawContacts.CONTENT_URI, null, null)
        // After restore the snapshot equals the one before backup: Carl and Bob's new phone are
        // gone, so restore replaces the device's contacts instead of merging.
        add("Carl", Phone.CONTENT_ITEM_TYPE to mapOf("data1" to "0955", "data2" to "2"))
        add("Bob", Phone.CONTENT_ITEM_TYPE to mapOf("data1" to "0977", "data2" to "3"))
        tap(activity, fragment, R.id.b_restore)
        assertEquals(app.getString(R.string.datamanager_contacts_restore_success), result(activity))
        assertEquals(before, contacts())
    }

    @Test
    fun missingAndMultiLineFieldsRestore() {
        // The street holds a line break, and the postal and organization rows lack fields.
        add("Dee", StructuredPostal.CONTENT_ITEM_TYPE to mapOf("data4" to "1 Main St\nApt 4", "data7" to "Taipei", "data2" to "1"),
            Organization.CONTENT_ITEM_TYPE to mapOf("data1" to "Acme"))
        val (activity, fragment) = open()
        tap(activity, fragment, R.id.b_backup)
        waitFor(activity) { dialog()?.isShowing == true }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.datamanager_contacts_backup_success), result(activity))
        tap(activity, fragment, R.id.b_restore)
        assertEquals(app.getString(R.string.datamanager_contacts_restore_success), result(activity))
        // Missing fields come back as empty strings: "Acme" is followed by an empty title, and
        // contacts() drops only nulls.
        assertEquals(listOf("Dee [${Organization.CONTENT_ITEM_TYPE} Acme , ${StructuredPostal.CONTENT_ITEM_TYPE} 1 1 Main St Apt 4  Taipei   ]"),
            contacts())
    }

    @Test
    fun nothingToBackUpOrRestoreGivesTheEmptyResult() {
        val (activity, fragment) = open()
        tap(activity, fragment, R.id.b_backup)
        waitFor(activity) { dialog()?.isShowing == true }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With no contacts the backup reports the empty result.
        assertEquals(app.getString(R.string.datamanager_contacts_backup_empty), result(activity))
        // the server holds no backup of this account
        add("Ann", Phone.CONTENT_ITEM_TYPE to mapOf("data1" to "0912", "data2" to "2"))
        tap(activity, fragment, R.id.b_restore)
        // Restore with nothing stored gives the empty result and leaves Ann as she was.
        assertEquals(app.getString(R.string.datamanager_contacts_restore_empty), result(activity))
        assertEquals(listOf("Ann [vnd.android.cursor.item/phone_v2 0912 2]"), contacts())
    }

    @Test
    fun brokenBackupFailsAndLeavesTheContacts() {
        add("Ann", Phone.CONTENT_ITEM_TYPE to mapOf("data1" to "0912", "data2" to "2"))
        val before = contacts()
        val (activity, fragment) = open()
        // good is one complete contact block, reused below to build a sealed file that fails only
        // in its second contact.
        val good = "CONTACT_BEGIN\nBob\nPHONE_BEGIN\n1;0933\nPHONE_END\nEMAIL_BEGIN\nEMAIL_END\nNOTE_BEGIN\nNOTE_END\n" +
            "POSTAL_BEGIN\nPOSTAL_END\nIM_BEGIN\nIM_END\nORG_BEGIN\nORG_END\nCONTACT_END\n"
        // not encrypted by the app; then a well-sealed file whose second contact lacks its e-mail section
        for (backup in listOf("not a backup".toByteArray(), seal("BEGIN;2;0\n" + good + good.replace("Bob", "Carl")
                .replace("EMAIL_BEGIN\nEMAIL_END\n", "") + "END"))) {
            upload(backup)
            tap(activity, fragment, R.id.b_restore)
            assertEquals(app.getString(R.string.datamanager_contacts_restore_failed), result(activity))
            // Each failed restore leaves the device's contacts unchanged.
            assertEquals(before, contacts())
        }
    }

    /**
     * Builds and sets up the activity, clicks drawer item 2, lets work settle, and returns the
     * fragment then shown in fl_content.
     */
    private fun open(): Pair<MainFetActivity, ContactsMainFragment> {
        val activity = Robolectric.buildActivity(MainFetActivity::class.java).setup().get()
        settle(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        settle(activity, 10)
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fl_content) as ContactsMainFragment
    }

    private fun tap(activity: MainFetActivity, fragment: ContactsMainFragment, id: Int) {
        // The previous dialog is dropped first, so a stale one is not read as this tap's result.
        AppDialogs.currentDialog?.dismiss()
        AppDialogs.currentDialog = null
        fragment.requireView().findViewById<android.view.View>(id).performClick()
        settle(activity, 1)
    }

    private fun dialog() = AppDialogs.currentDialog as AlertDialog?

    // The message of the result dialog the run ends with
    private fun result(activity: MainFetActivity): String {
        val confirm = dialog()
        // Waits for a showing dialog that differs from the one present on entry, such as the
        // backup confirmation.
        waitFor(activity) { dialog().let { it != null && it != confirm && it.isShowing } }
        return dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /**
     * Inserts an empty raw contact and uses the id at the end of the returned URI for each data
     * row. The name row is always added first, with the name in data1.
     */
    private fun add(name: String, vararg rows: Pair<String, Map<String, String>>) {
        val raw = resolver.insert(RawContacts.CONTENT_URI, ContentValues())!!.lastPathSegment!!
        for ((type, values) in listOf(StructuredName.CONTENT_ITEM_TYPE to mapOf("data1" to name)) + rows)
            resolver.insert(Data.CONTENT_URI, ContentValues().apply {
                put(Data.RAW_CONTACT_ID, raw)
                put(Data.MIMETYPE, type)
                values.forEach { (k, v) -> put(k, v) }
            })
    }

    // Each contact as its name and data rows (mime type and the values), names in order
    private fun contacts(): List<String> {
        val rows = HashMap<String, MutableList<String>>()
        resolver.query(Data.CONTENT_URI, null, null, null, null)!!.use { c ->
            while (c.moveToNext()) {
                val type = c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))
                if (type == StructuredName.CONTENT_ITEM_TYPE) continue
                val values = (1..10).mapNotNull { c.getString(c.getColumnIndexOrThrow("data$it")) }
                // Rows are grouped by display_name, and names and rows are sorted, so the snapshot
                // does not depend on insert order or row ids.
                rows.getOrPut(c.getString(c.getColumnIndexOrThrow("display_name"))) { ArrayList() }
                    .add("$type ${values.joinToString(" ")}")
            }
        }
        return rows.keys.sorted().map { "$it ${rows[it]!!.sorted()}" }
    }

    // A backup as the app writes it: gzipped, then encrypted through an object stream
    private fun seal(text: String): ByteArray {
        // The text is gzipped first, and those bytes are then written through the object stream
        // into the cipher, the reverse of the read chain above.
        val zipped = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(text.toByteArray()) } }
        return ByteArrayOutputStream().also { out ->
            ObjectOutputStream(CipherOutputStream(out, CipherProvider.encryptCipher)).use { it.write(zipped.toByteArray()) }
        }.toByteArray()
    }

    private fun upload(bytes: ByteArray) = runBlocking {
        // A ticket is fetched first if no CredentialSCS exists yet, since the upload needs one.
        if (CredentialSCS.getInstance() == null) APIService.getSCSToken()
        val file = File(app.cacheDir, "upload").apply { writeBytes(bytes) }
        // Stored under "u-contacts", the account the screen's restore reads.
        assertEquals(true, APIService.getContactsBackup(CredentialSCS.getInstance()!!.ticket, "u-contacts", file))
    }
}
