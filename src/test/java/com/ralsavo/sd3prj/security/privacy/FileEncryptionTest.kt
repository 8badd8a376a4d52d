/*
 * Drives the file encryption screen of the premium main activity under Robolectric. Each test sets
 * up a licence, a sign-in and a fake storage tree. open() then walks the drawer row, the password
 * gate and the all-files grant until an EncryptionBrowserFragment lists the storage root. Row taps
 * go through tap(), which waits for the listing or a toast to change. Results are checked against
 * the files on disk and against sealed(), which rebuilds the expected encrypted bytes. process()
 * instead calls processStream directly on an IO coroutine while the main looper keeps turning.
 */
package com.ralsavo.sd3prj.security.privacy

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import app.ui.EncryptionBrowserFragment
import app.ui.FileEncryptionFragment
import app.ui.StorageTabsFragment
import com.google.android.material.tabs.TabLayout
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder

/** File encryption (the File encryption row): password gate, storage grant, browsing, encrypting and decrypting. */
@RunWith(RobolectricTestRunner::class)
class FileEncryptionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var root: File
    private val password = "secret123"
    /**
     * The fixed seed gives the same 5000 bytes every run, and that size crosses the 4096-byte
     * point where sealed() restarts the key.
     */
    private val content = Random(7).nextBytes(5000)

    @Before
    fun start() {
        freshStart()
        // the drawer's screens outlive a test's activity: a fresh one for this test
        MainPremiumActivity.fragments[2] = FileEncryptionFragment()
        License.save(1, 2, System.currentTimeMillis() + 86_400_000)
        CredentialLionic.setInstance("id-token", "u1", 3600)
        // External storage is pointed at a folder under the cache directory, so every entry the
        // browser lists is one this method wrote.
        root = File(app.cacheDir, "storage").apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.addExternalDir("primary")
        // all-files access not given yet
        (app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        // Two volumes are registered: the primary one on root and a removable one whose directory
        // is never created. browseEncryptAndDecrypt expects only the internal storage tab.
        val storage = shadowOf(app.getSystemService(Context.STORAGE_SERVICE) as StorageManager)
        storage.addStorageVolume(StorageVolumeBuilder("primary", root, "Internal", Process.myUserHandle(), "mounted")
            .setIsPrimary(true).build())
        storage.addStorageVolume(StorageVolumeBuilder("sd", File(app.cacheDir, "sd"), "SD", Process.myUserHandle(), "mounted")
            .setIsRemovable(true).setFsUuid("1234-ABCD").build())
        // One folder holding one file, plus two files at the root; a.txt carries the random
        // content so its encrypted bytes can be compared with sealed().
        File(root, "Docs").mkdirs()
        File(root, "Docs/inner.txt").writeText("inner")
        File(root, "a.txt").writeBytes(content)
        File(root, "b.txt").writeText("b")
    }

    @Test
    fun browseEncryptAndDecrypt() {
        val (activity, browser) = open()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf(app.getString(R.string.general_internal_storage)), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(listOf("Docs", "a.txt", "b.txt"), names(browser))
        // Row 0 is Docs. Back returns to the root, whose listing may arrive later, hence the wait
        // for three names.
        tap(activity, browser, 0)
        assertEquals(listOf("inner.txt"), names(browser))
        activity.onBackPressed()
        waitFor(activity) { names(browser).size == 3 }

        // Tapping a.txt encrypts it in place: the plain file is gone, the .ralsavo name holds
        // sealed(content), the row shows the lock icon and the progress bar is hidden again.
        tap(activity, browser, 1)
        assertEquals(listOf("Docs", "a.txt.ralsavo", "b.txt"), names(browser))
        assertFalse(File(root, "a.txt").exists())
        assertArrayEquals(sealed(content), File(root, "a.txt.ralsavo").readBytes())
        assertEquals(R.drawable.ic_lock, shadowOf(row(browser, 1).findViewById<ImageView>(R.id.iv_status).drawable).createdFromResId)
        assertEquals(View.GONE, browser.requireView().findViewById<View>(R.id.progress_horizontal).visibility)

        // A second tap on the same row decrypts, restoring the name, the original bytes and the
        // unlock icon.
        tap(activity, browser, 1)
        assertEquals(listOf("Docs", "a.txt", "b.txt"), names(browser))
        assertArrayEquals(content, File(root, "a.txt").readBytes())
        assertEquals(R.drawable.ic_unlock, shadowOf(row(browser, 1).findViewById<ImageView>(R.id.iv_status).drawable).createdFromResId)
    }

    @Test
    fun grantReportedAsCancelledOpensTheStorageAndItsTabsComeBackOnce() {
        // open() grants MANAGE_EXTERNAL_STORAGE whatever result it delivers, so the storage screen
        // still opens. A tab count of 1 after the view is rebuilt shows the internal storage tab
        // was not added twice.
        val (activity, _) = open(Activity.RESULT_CANCELED)
        // to the settings screen and back: the storage screen's view is made anew
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        settle(activity, 5)
        activity.onBackPressed()
        settle(activity, 10)
        assertEquals(1, activity.findViewById<TabLayout>(R.id.tab_layout).tabCount)
    }

    @Test
    fun anyReadSizesGiveTheSameBytes() {
        val (activity, browser) = open()
        val sealed = sealed(content)
        // Reads of 1 to 13 bytes split the stream at arbitrary points, so matching output shows
        // the key position follows the byte offset, not the read boundaries.
        assertArrayEquals(sealed, process(activity, browser, content, true))
        assertArrayEquals(content, process(activity, browser, sealed, false))
    }

    @Test
    fun fileThatCannotBeWrittenOrOpenedShowsTheFailureToast() {
        // A folder sits at the name that encrypting b.txt would write to.
        File(root, "b.txt.ralsavo").mkdirs()
        // sealed under another password
        val other = "RalsaVo".toByteArray() + "other1234".toByteArray() + content
        File(root, "c.txt.ralsavo").writeBytes(other)
        val (activity, browser) = open()
        // The folders are listed first, so rows 3 and 4 are b.txt and c.txt.ralsavo. Each tap must
        // show its failure toast and leave the bytes and the listing unchanged.
        tap(activity, browser, 3)
        assertEquals(app.getString(R.string.privacymanager_fileencryption_encryption_failed), ShadowToast.getTextOfLatestToast())
        assertEquals("b", File(root, "b.txt").readText())
        tap(activity, browser, 4)
        assertEquals(app.getString(R.string.privacymanager_fileencryption_decryption_failed), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(other, File(root, "c.txt.ralsavo").readBytes())
        assertEquals(listOf("Docs", "b.txt.ralsavo", "a.txt", "b.txt", "c.txt.ralsavo"), names(browser))
    }

    // The drawer row, the password the gate asks to set, the all-files grant (the settings screen giving
    // [result]), then the internal storage tab
    private fun open(result: Int = Activity.RESULT_OK): Pair<MainPremiumActivity, EncryptionBrowserFragment> {
        // Drawer position 2 is the slot whose fragment start() replaced, so the screen found in
        // fl_content is that fresh instance.
        val activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        settle(activity)
        activity.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        settle(activity, 10)
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fl_content) as FileEncryptionFragment
        // The button raises the gate, where the same password goes into both fields. A second
        // dialog follows, and its positive button leads on to the grant.
        screen.requireView().findViewById<View>(R.id.button).performClick()
        val gate = AppDialogs.currentDialog as AlertDialog
        gate.findViewById<EditText>(R.id.password_input)!!.setText(password)
        gate.findViewById<EditText>(R.id.confirm_input)!!.setText(password)
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 5)
        (AppDialogs.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 5)
        // The grant must be a start-for-result of the all-files access settings screen. The
        // permission is granted on the shadow application before the result is delivered.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        shadowOf(activity).receiveResult(settings.intent, result, null)
        settle(activity, 20)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_content) is StorageTabsFragment)
        // single() fails unless exactly one browser fragment exists among the activity's
        // fragments.
        val browser = activity.supportFragmentManager.fragments.filterIsInstance<EncryptionBrowserFragment>().single()
        waitFor(activity) { names(browser).isNotEmpty() }
        return activity to browser
    }

    private fun names(browser: EncryptionBrowserFragment) =
        (browser.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as EncryptionBrowserFragment.ContentAdapter)
            .items.map { it.name }

    private fun row(browser: EncryptionBrowserFragment, index: Int) =
        browser.requireView().findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(index)!!.itemView

    private fun tap(activity: Activity, browser: EncryptionBrowserFragment, index: Int) {
        // The wait ends on either a changed listing (success) or a newer toast (failure), so one
        // helper serves both outcomes.
        val before = names(browser)
        val toasts = ShadowToast.shownToastCount()
        row(browser, index).performClick()
        waitFor(activity) { names(browser) != before || ShadowToast.shownToastCount() > toasts }
        settle(activity, 5)
    }

    // The file format: header, the password as the key, the content XOR-ed with the key, which starts over
    // every 4096 bytes
    private fun sealed(plain: ByteArray): ByteArray {
        // With the 9-byte password, byte 4095 uses key[4095 % 9] = key[0], and byte 4096 uses
        // key[4096 % 4096 % 9] = key[0] again rather than key[1].
        val key = password.toByteArray()
        return "RalsaVo".toByteArray() + key + ByteArray(plain.size) { (plain[it].toInt() xor key[it % 4096 % key.size].toInt()).toByte() }
    }

    // processStream over a source that hands out 1 to 13 bytes a read
    private fun process(activity: Activity, browser: EncryptionBrowserFragment, input: ByteArray, encode: Boolean): ByteArray {
        // The seed keeps the split the same every run. nextInt(1, 14) excludes 14, and a read
        // returns fewer bytes when len or the remaining input is smaller.
        val chunks = Random(3)
        val source = object : InputStream() {
            var at = 0
            // Masking to 0..255 keeps a byte of value -1 from reading as end of stream.
            override fun read() = if (at < input.size) input[at++].toInt() and 0xff else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (at == input.size) return -1
                val n = minOf(len, input.size - at, chunks.nextInt(1, 14))
                input.copyInto(b, off, at, at + n)
                at += n
                return n
            }
        }
        val out = ByteArrayOutputStream()
        // waitFor keeps the main looper turning while processStream runs on IO. Its result must be
        // true.
        @Suppress("OPT_IN_USAGE")
        val done = GlobalScope.async(Dispatchers.IO) { browser.processStream(source, out, encode) }
        waitFor(activity) { done.isCompleted }
        assertEquals(true, runBlocking { done.await() })
        return out.toByteArray()
    }
}
