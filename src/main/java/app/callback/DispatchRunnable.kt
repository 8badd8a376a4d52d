package app.callback

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.os.Build
import android.view.Surface
import androidx.sqlite.db.SupportSQLiteQuery
import com.ralsavo.sd3prj.security.service.LCVpnService
import com.google.firebase.firestore.b_2
import q.CameraControl
import q.SessionHandlers
import t8.TaskHolder
import w.MetricRecord
import w.UseCaseAttachState
import z1.QueryResult
import java.util.Date

/**
 * `kind` picks the branch, and `first`, `second` and `third` are cast per branch.
 */
class DispatchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val camera: AppSettingFragment = first as AppSettingFragment
                val useCaseId: String = second as String
                val record: MetricRecord = third as MetricRecord
                camera.debugLog("Use case $useCaseId ACTIVE", null)
                val attachState: UseCaseAttachState = camera.useCaseAttachState
                var useCaseState: UseCaseAttachState.UseCaseState? = attachState.attachInfoMap[useCaseId]
                // The state is created on first activation, so a use case not seen before can
                // still be marked active.
                if (useCaseState == null) {
                    useCaseState = UseCaseAttachState.UseCaseState(record)
                    attachState.attachInfoMap[useCaseId] = useCaseState
                }
                useCaseState.active = true
                // The attach state is updated before the session config is rebuilt from it.
                camera.useCaseAttachState.updateUseCase(useCaseId, record)
                camera.updateCaptureSessionConfig()
            }
            1 -> {
                CameraControl.onSurfacePrepared(
                    (first as SessionHandlers.CameraCaptureHolder).callback,
                    second as CameraCaptureSession?,
                    third as Surface?
                )
            }
            2 -> {
                (second as SupportSQLiteQuery).d()
                (third as QueryResult).result
                throw NullPointerException()
            }
            3 -> {
                val context: Context = first as Context
                val service: LCVpnService = second as LCVpnService
                val trigger: Intent = third as Intent
                // getSystemService may return null, and that case is turned into an explicit
                // exception.
                val systemService = context.getSystemService("alarm")
                    ?: throw NullPointerException("null cannot be cast to non-null type android.app.AlarmManager")
                val manager = systemService as AlarmManager
                val intent = Intent("com.lionic.security.SCREEN_OFF_DELAYED")
                intent.setPackage(context.packageName)
                // Request code 0 with the same action and package yields a PendingIntent equal to
                // one made earlier with those values. cancel then removes an alarm set with it.
                val broadcast =
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.S
                        ) 33554432 else 134217728
                    )
                // Any pending delayed broadcast is cancelled before the command is sent.
                manager.cancel(broadcast)
                try {
                    "android.intent.action.SCREEN_ON" == trigger.action
                    LCVpnService.VpnCommandSender.sendCommand(service, "interactive state changed", true)
                } catch (th: Throwable) {
                    th.printStackTrace()
                    // If sending fails, the broadcast is scheduled 15 000 ms after the current
                    // wall-clock time, allowed even while idle.
                    manager.setAndAllowWhileIdle(
                        0,
                        Date().time + 15000L,
                        broadcast
                    )
                }
            }
            else -> {
                // A muted holder drops the event.
                if ((first as TaskHolder).muted) {
                    return
                }
                first.listener.onEvent(
                    second,
                    third as b_2?
                )
            }
        }
    }
}
