/*
 * Runs LicenseKeyTextWatcher.afterTextChanged directly on a SpannableStringBuilder, which the
 * watcher edits in place, and compares the text left behind.
 */
package com.ralsavo.sd3prj.security.dialog

import android.app.Application
import android.text.SpannableStringBuilder
import app.dialog.LicenseKeyTextWatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseKeyTextWatcherTest {
    private fun typed(text: String): String {
        val s = SpannableStringBuilder(text)
        LicenseKeyTextWatcher().afterTextChanged(s)
        return s.toString()
    }

    @Test
    fun regroupsInputAsUppercaseBlocksOfFour() {
        // A dash follows each full block of four, even the last block typed so far.
        assertEquals("ABCD-1234-", typed("abcd1234"))
        // Spaces and dashes are dropped, and characters past the sixteenth (qrst) are cut off.
        assertEquals("ABCD-EFGH-IJKL-MNOP", typed("ab cd-efghijklmnopqrst"))
    }

    @Test
    fun leavesAWellFormedPartialKeyAlone() {
        assertEquals("ABCD-12", typed("ABCD-12"))
    }
}
