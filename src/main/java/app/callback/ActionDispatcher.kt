package app.callback

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.Surface
import androidx.camera.view.TextureViewImplementation
import a7.PreferenceStore
import a8.Preconditions
import a8.Result
import b1.ReleaseNoteComparator
import b7.Assertions
import c0.DeviceQuirks
import c0.RotationQuirk
import ea.EventPayload
import ea.EventStore
import f0.EventCursorReader
import f4.ScheduleCallback
import i4.EventContext
import k0.FutureAdapter
import k9.NotificationHandler
import kc.DebugLog
import m4.DroppedEvent
import p4.EventUploader
import q4.SqliteEventStore
import q4.StoredEvent
import q4.StoredEventValue
import r4.Guard
import r8.DocumentQueryResult
import r8.DocumentSnapshot
import v.CaptureBundle
import v.CaptureHolder
import v.ForwardingTakeCallback
import v.Logger
import v5.Task
import v5.TaskCompletionSource
import v5.TaskContinuation
import v5.TaskListener
import v5.TaskUtils
import w.CaptureRequestBuilderHolder
import w.CaptureStageSource
import w3.ReleaseNoteData
import z.FutureCallbacks
import z.ImmediateFutures
import z8.PayloadWriter
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * One class serves several callback interfaces. `kind` picks the branch in the methods that switch
 * on it, and `first`/`second` are cast per branch, so a mismatched pair fails with
 * ClassCastException when called.
 */
class ActionDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : FutureAdapter.Completer, TaskListener, Guard.CriticalSection, SqliteEventStore.Function, ScheduleCallback,
    TaskContinuation {

    /**
     * Loads at most the configured batch size of events for the context, then attaches their
     * metadata rows. With no context id the event query is skipped and the list stays empty.
     */
    override fun apply(o: Any?): Any? {
        val store = first as SqliteEventStore
        val context = second as EventContext?
        val database = o as SQLiteDatabase
        val list = ArrayList<StoredEvent>()
        val contextId = SqliteEventStore.getTransportContextId(database, context)
        var i2 = 0
        if (contextId != null) {
            SqliteEventStore.tryWithCursor(
                database.query(
                    "events",
                    arrayOf(
                        "_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                        "code", "inline"
                    ),
                    "context_id = ?",
                    arrayOf(contextId.toString()),
                    null,
                    null,
                    null,
                    store.config.getLoadBatchSize().toString()
                ),
                EventCursorReader(store, list, context, 1)
            )
        }
        val map = HashMap<Any?, Any?>()
        // Ids 3, 7 and 9 give "event_id IN (3,7,9)". With no events the clause is "event_id IN
        // ()".
        val builder = StringBuilder("event_id IN (")
        while (i2 < list.size) {
            builder.append(list[i2].getId())
            // Commas go only between ids, never after the last one.
            if (i2 < list.size - 1) {
                builder.append(',')
            }
            i2++
        }
        val builder1 = builder.append(')')
        SqliteEventStore.tryWithCursor(
            database.query(
                "event_metadata", arrayOf("event_id", "name", "value"), builder1.toString(), null,
                null, null, null
            ),
            IndexedCallback(19, map)
        )
        // Attach the loaded metadata to each event that has some.
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            // Events without metadata keep their original entry unchanged.
            if (!map.containsKey(event.getId())) {
                continue
            }
            val recordBuilder = event.getEvent().toBuilder()
            for (metadata in map[event.getId()] as Set<SqliteEventStore.Metadata>) {
                recordBuilder.addMetadata(metadata.key, metadata.value)
            }
            val id = event.getId()
            val eventContext = event.getTransportContext()
            val record = recordBuilder.build()
            // Replacing through the iterator keeps the cursor order and avoids modifying the list
            // outside the iteration.
            iterator.set(StoredEventValue(id, eventContext, record))
        }
        return list
    }

    /**
     * Returns a label for the completer's future. The label differs per kind.
     */
    override fun attachCompleter(completer: FutureAdapter.CompleterCallback): String {
        when (kind) {
            0 -> {
                val requestBuilder = second as CaptureRequestBuilderHolder.CaptureRequestBuilder
                requestBuilder.addCaptureCallback(CancellableCaptureCallback(completer))
                return "submitStillCapture"
            }
            1 -> {
                val capture: CaptureHolder = first as CaptureHolder
                val pictureRequest = second as CaptureHolder.CaptureSessionListener?
                capture.imageReader.setOnImageAvailableListener(
                    SmsGuardMainFragment(1, completer),
                    Preconditions.directExecutor()
                )
                // The flash mode is stored only while the slot is empty, so repeated calls keep
                // the first stored value.
                synchronized(capture.lockedFlashMode) {
                    if (capture.lockedFlashMode.get() == null) {
                        capture.lockedFlashMode.set(capture.getFlashMode())
                    }
                }
                Logger.d("ImageCapture", "issueTakePicture")
                val arrayList = ArrayList<CaptureRequestBuilderHolder>()
                val future = run issue@{
                    val bundle: CaptureStageSource
                    val bundleKey: String?
                    if (capture.processingReader != null) {
                        bundle = capture.getCaptureBundle(CaptureBundle.defaultBundle())
                        // With a processing reader, more than one stage needs a CaptureProcessor,
                        // and the stage count may not exceed maxCaptureStages. For example, 3
                        // stages with a maximum of 2 fail.
                        if (capture.captureProcessor == null && (bundle as CaptureBundle.StageList).stages.size > 1) {
                            // Errors are returned as failed futures, not thrown, so the callback
                            // attached below still receives them.
                            return@issue ImmediateFutures.Failed<Any?>(
                                IllegalArgumentException("No CaptureProcessor can be found to process the images captured for multiple CaptureStages.")
                            )
                        }
                        if ((bundle as CaptureBundle.StageList).stages.size > capture.maxCaptureStages) {
                            return@issue ImmediateFutures.Failed<Any?>(
                                IllegalArgumentException("ImageCapture has CaptureStages > Max CaptureStage size")
                            )
                        }
                        capture.processingReader.setCaptureBundle(bundle)
                        val reader = capture.processingReader
                        val executor = Preconditions.mainThreadExecutor()
                        val listener = IndexedCallback(6, pictureRequest)
                        // Executor and listener are set together under the reader's lock, so the
                        // reader never pairs a new listener with an old executor.
                        synchronized(reader.lock) {
                            reader.listenerExecutor = executor
                            reader.listener = listener
                        }
                        bundleKey = capture.processingReader.tagBundleKey
                    } else {
                        // Without a processing reader only a single stage is accepted.
                        bundle = capture.getCaptureBundle(CaptureBundle.defaultBundle())
                        if ((bundle as CaptureBundle.StageList).stages.size > 1) {
                            return@issue ImmediateFutures.Failed<Any?>(
                                IllegalArgumentException("ImageCapture have no CaptureProcess set with CaptureBundle size > 1.")
                            )
                        }
                        bundleKey = null
                    }

                    for (stage in (bundle as CaptureBundle.StageList).stages) {
                        val builder = CaptureRequestBuilderHolder.CaptureRequestBuilder()

                        // Shared config options are added first and the stage's own options after
                        // them.
                        val config = capture.captureConfig
                        builder.templateType = config.templateType
                        builder.addImplementationOptions(config.implementationOptions)

                        builder.addCaptureCallbacks(Collections.unmodifiableList(capture.sessionConfigBuilder.captureCallbacks))
                        builder.surfaces.add(capture.deferrableSurface)

                        // Rotation and JPEG quality are added only for image format 256. In that
                        // case pictureRequest must be non-null, or the `!!` throws.
                        if (capture.getImageFormat() == 256) {
                            // Rotation is only set when no rotation quirk is present.
                            if (DeviceQuirks.quirks.get(RotationQuirk::class.java) == null) {
                                builder.options.insertOption(
                                    CaptureRequestBuilderHolder.OPTION_ROTATION,
                                    pictureRequest!!.rotationDegrees
                                )
                            }
                            builder.options.insertOption(
                                CaptureRequestBuilderHolder.OPTION_JPEG_QUALITY,
                                pictureRequest!!.jpegQuality
                            )
                        }
                        builder.addImplementationOptions(stage.getCaptureConfig().implementationOptions)

                        // bundleKey is set only when a processing reader exists. Every request is
                        // then tagged with that key and the value 0.
                        if (bundleKey != null) {
                            stage.getId()
                            builder.tagBundle.tags.put(bundleKey, 0)
                        }

                        builder.addCaptureCallback(capture.captureCallback)

                        arrayList.add(builder.build())
                    }
                    FutureCallbacks.transform(
                        capture.getCameraControl().submitStillCaptureRequests(capture.captureMode, capture.flashType, arrayList),
                        CompletionTransform(1),
                        Preconditions.mainThreadExecutor()
                    )
                }
                FutureCallbacks.addCallback(future, ForwardingTakeCallback(capture, completer), capture.executor)
                // Cancelling the completer's future also cancels the capture future. Without a
                // cancellation future nothing is propagated.
                val canceller = FutureCanceller(7, future)
                val executor = Preconditions.mainThreadExecutor()
                val cancellationFuture = completer.cancellationFuture
                if (cancellationFuture != null) {
                    cancellationFuture.addListener(canceller, executor)
                }
                return "takePictureInternal"
            }
            2 -> {
                val status = second as String?
                (first as AtomicReference<Any?>).set(completer)
                return status + "-status"
            }
            else -> {
                val implementation = first as TextureViewImplementation
                val surface = second as Surface?
                Logger.d("TextureViewImpl", "Surface set on Preview.")
                // The completer receives whatever value the callback delivers on the main thread.
                implementation.h.a(
                    surface,
                    Preconditions.mainThreadExecutor()
                ) { given0 ->
                    completer.set(given0)
                }
                return "provideSurface[request=" + implementation.h + " surface=" + surface + "]"
            }
        }
    }

    /**
     * Kind 4 loads release notes. Every other kind forwards the intent to the handler.
     */
    override fun onComplete(i: Task) {
        when (kind) {
            4 -> {
                val releaseNoteData: ReleaseNoteData = first as ReleaseNoteData
                val listener = second as ReleaseNoteData.OnSetupCompleteListener
                // On failure `loaded` is left unchanged, but the listener is still notified below.
                if (i.isSuccessful()) {
                    val localVersion = PreferenceStore.get(null, "SpfsPreVersion", "SpfsCategory") as String?
                    for (document in i.getResult() as DocumentQueryResult) {
                        val map = document.getData(DocumentSnapshot.ServerTimestampBehavior.DEFAULT)
                        Assertions.hardAssert(map != null, "Data in a QueryDocumentSnapshot should be non-null")
                        DebugLog.d("Document = " + map)
                        // Only the document whose last path segment is "release_notes" is read.
                        // Each value in its data is one note map.
                        if (document.key.path.getLastSegment() != "release_notes") continue
                        val mapData = document.getData(DocumentSnapshot.ServerTimestampBehavior.DEFAULT)
                        Assertions.hardAssert(mapData != null, "Data in a QueryDocumentSnapshot should be non-null")
                        for (value in mapData!!.values) {
                            val documentData = value as Map<*, *>
                            val version = documentData["version"] as String?
                            val title = documentData["title"] as Map<*, *>?
                            val message = documentData["message"] as Map<*, *>?
                            if (localVersion == null || localVersion.length == 0 || version == null || title == null || message == null) continue
                            // Versions are compared after removing "v" and splitting on dots, part
                            // by part from the left, and the first differing part decides. Local
                            // "v1.2.3" against remote "v1.3.0": 2 < 3, so the note is added.
                            // Against "v1.1.9": 2 > 1, so it is not. Equal versions are not added.
                            val splitLocalVersion = localVersion.replace("v", "").split(".")
                            val splitRemoteVersion = version.replace("v", "").split(".")

                            // 確保 DocumentSnapshot 中沒有錯誤格式的 Version 欄位
                            if (splitLocalVersion.size == splitRemoteVersion.size) {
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

                        // Sorting happens once per matching document, after its notes are added.
                        releaseNoteData.notes!!.sortWith(ReleaseNoteComparator(1))
                    }
                    // Set only when the query succeeded.
                    releaseNoteData.loaded = true
                }
                listener.onSetupComplete()
            }
            else -> {
                val handler: NotificationHandler = first as NotificationHandler
                val intent = second as Intent?
                handler.handleIntent(intent)
            }
        }
    }

    override fun execute(): Any? {
        val uploader = first as EventUploader
        val counts = second as Map<*, *>
        // Every map entry is recorded as dropped with the invalid-payload reason, using the key as
        // the string argument and the value as the count.
        for ((key, value) in counts) {
            uploader.eventStore.recordDroppedEvents(value as Int, DroppedEvent.Reason.INVALID_PAYLOD, key as String?)
        }
        return null
    }

    override fun onSchedule(e: Exception?) {
        val source: TaskCompletionSource = first as TaskCompletionSource
        val result = second as Result?
        if (e != null) {
            source.setException(e)
        } else {
            source.setResult(result)
        }
    }

    override fun then(task: Task): Any? {
        val writer: PayloadWriter = first as PayloadWriter
        val payload = second as EventPayload?
        return TaskUtils.forResult((task.getResult() as EventStore).newCall(payload, writer.callOptions))
    }
}
