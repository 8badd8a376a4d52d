/*
 * load stores a last-run version in Analytics, loads ReleaseNoteData and waits for its callback.
 * It then terminates the Firestore client and clears the singleton, so the next load builds a
 * fresh one; notesNewerThanLastRunOnly calls load three times in a row. ReleaseNoteComparator is
 * checked separately, on notes made by hand.
 */
package com.ralsavo.sd3prj.security.launcher

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import b1.ReleaseNoteComparator
import util.Analytics
import w3.ReleaseNoteData

/** The release notes come from the local Firestore document, newer than the version last run. */
@RunWith(RobolectricTestRunner::class)
class ReleaseNotesTest {
    private fun load(lastRun: String?): ReleaseNoteData {
        Analytics.put(lastRun, "SpfsPreVersion", "SpfsCategory")
        val data = ReleaseNoteData.getInstance()
        val done = CountDownLatch(1)
        data.load { done.countDown() }
        // the query completes on its own thread, its listener on the main looper
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (done.await(20, TimeUnit.MILLISECONDS)) break
        }
        assertEquals(0, done.count)
        data.firestore?.terminate()
        data.firestore = null
        ReleaseNoteData.instance = null
        return data
    }

    @Test
    fun notesNewerThanLastRunOnly() {
        val older = load("v5.0.9")
        assertTrue(older.isReady)
        assertEquals(listOf("v5.1.0"), older.releaseNotes.map { it.version })
        assertEquals("Improvements and fixes.", older.releaseNotes[0].messages["default"])
        assertEquals(0, load("v5.1.0").releaseNotes.size)
        // a fresh install shows none
        assertEquals(0, load(null).releaseNotes.size)
    }

    @Test
    fun newestVersionFirstByNumber() {
        val notes = listOf("v5.9.1", "v5.10.0", "v5.1.0").map { ReleaseNoteData.ReleaseNote(it, mapOf(), mapOf()) }
        // Versions are compared by number, not as text: 10 beats 9, so v5.10.0 comes first, where
        // text order would put v5.9.1 first.
        assertEquals(listOf("v5.10.0", "v5.9.1", "v5.1.0"), notes.sortedWith(ReleaseNoteComparator(1)).map { it.version })
    }
}
