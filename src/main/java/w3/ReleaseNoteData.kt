package w3

import app.callback.ActionDispatcher
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The release notes, read from the Firestore document "release_notes" of collection [COLLECTION].
 * [load] starts the query; ActionDispatcher (kind 4) keeps the notes newer than the version last
 * run, sorted, sets [loaded], and then the callback runs.
 */
class ReleaseNoteData {
    /** One version's note: its title and message by language, "default" for any other. */
    class ReleaseNote(val version: String, val titles: Map<String, String>, val messages: Map<String, String>)

    fun interface Callback {
        fun onLoaded()
    }

    fun interface OnSetupCompleteListener {
        fun onSetupComplete()
    }

    var firestore: FirebaseFirestore? = null
    val notes: MutableList<ReleaseNote> = ArrayList()

    @Volatile
    var loaded = false

    val isReady: Boolean
        get() = loaded

    val releaseNotes: List<ReleaseNote>
        get() = notes

    /** Reads the notes anew; [callback] runs on the main thread when the query ends, read or not. */
    fun load(callback: Callback) {
        notes.clear()
        loaded = false
        val db = firestore ?: FirebaseFirestore.getInstance().also { firestore = it }
        db.collection(COLLECTION).get()
            .addOnCompleteListener(ActionDispatcher(4, this, OnSetupCompleteListener { callback.onLoaded() }))
    }

    companion object {
        private const val COLLECTION = "config"

        @JvmField
        var instance: ReleaseNoteData? = null

        @JvmStatic
        fun getInstance(): ReleaseNoteData = instance ?: ReleaseNoteData().also { instance = it }
    }
}
