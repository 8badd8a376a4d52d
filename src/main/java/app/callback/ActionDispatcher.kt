/*
 * Handles the completion of a Firestore query according to its kind code, and only kind 4 does any
 * work. For kind 4 it reads the release_notes document and adds every entry newer than the locally
 * stored version to the ReleaseNoteData's notes. It then sorts those notes, sets loaded if the
 * query succeeded, and calls onSetupComplete whether or not it did.
 */
package app.callback

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import logger.Logger
import util.Analytics
import w3.ReleaseNoteData
import b1.ReleaseNoteComparator

/**
 * Kind 4 is the release-note query's listener: `first` is the ReleaseNoteData to fill, `second`
 * the listener told when it is done.
 */
class ActionDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : OnCompleteListener<QuerySnapshot> {

    /**
     * Kind 4 loads release notes.
     */
    override fun onComplete(task: Task<QuerySnapshot>) {
        when (kind) {
            4 -> {
                // Both casts assume the constructor received a ReleaseNoteData and its
                // OnSetupCompleteListener. Any other type throws ClassCastException here.
                val releaseNoteData: ReleaseNoteData = first as ReleaseNoteData
                val listener = second as ReleaseNoteData.OnSetupCompleteListener
                if (task.isSuccessful()) {
                    // If the stored version is null or empty, every entry is skipped, so no notes
                    // are added but loaded still becomes true.
                    val localVersion = Analytics.get(null, "SpfsPreVersion", "SpfsCategory") as String?
                    for (document in task.getResult()!!) {
                        val map = document.getData(DocumentSnapshot.ServerTimestampBehavior.DEFAULT)
                        check(map != null) { "Data in a QueryDocumentSnapshot should be non-null" }
                        Logger.d("Document = " + map)
                        // Other documents are only logged. The sort below runs only after a
                        // release_notes document.
                        if (document.id != "release_notes") continue
                        val mapData = document.getData(DocumentSnapshot.ServerTimestampBehavior.DEFAULT)
                        check(mapData != null) { "Data in a QueryDocumentSnapshot should be non-null" }
                        for (value in mapData!!.values) {
                            // Each top-level field of release_notes must be a map with version,
                            // title and message. An entry missing any of these is skipped.
                            val documentData = value as Map<*, *>
                            val version = documentData["version"] as String?
                            val title = documentData["title"] as Map<String, String>?
                            val message = documentData["message"] as Map<String, String>?
                            if (localVersion == null || localVersion.length == 0 || version == null || title == null || message == null) continue
                            // Every "v" is removed before splitting on dots, so "v1.2.3" becomes
                            // 1, 2 and 3.
                            val splitLocalVersion = localVersion.replace("v", "").split(".")
                            val splitRemoteVersion = version.replace("v", "").split(".")

                            // 確保 DocumentSnapshot 中沒有錯誤格式的 Version 欄位
                            if (splitLocalVersion.size == splitRemoteVersion.size) {
                                // The first unequal pair of segments decides the result. Against
                                // local 1.2.3, remote 1.3.0 is added because 2 < 3, remote 1.1.9
                                // stops at 2 > 1, and an equal version adds nothing.
                                for (index in splitLocalVersion.indices) {
                                    if (Integer.parseInt(splitLocalVersion[index]) < Integer.parseInt(
                                            splitRemoteVersion[index]
                                        )
                                    ) {
                                        releaseNoteData.notes!!.add(ReleaseNoteData.ReleaseNote(version, title, message))
                                        break
                                    } else if (Integer.parseInt(splitLocalVersion[index]) > Integer.parseInt(
                                            splitRemoteVersion[index]
                                        )
                                    ) break
                                }
                            }
                        }

                        releaseNoteData.notes!!.sortWith(ReleaseNoteComparator(1))
                    }
                    releaseNoteData.loaded = true
                }
                // This is reached even when the task failed, so callers must check loaded.
                listener.onSetupComplete()
            }
        }
    }
}
