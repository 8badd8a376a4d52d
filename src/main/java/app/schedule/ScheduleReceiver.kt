package app.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralsavo.sd3prj.security.service.AvScanService
import com.ralsavo.sd3prj.security.service.AvUpdateService
import com.ralsavo.sd3prj.security.service.ScanType

/**
 * Gets the alarms Preconditions sets: 10 starts the scheduled full scan, 11 the signature update.
 */
class ScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("id", 0)
        // The next alarm is set first, so one that cannot run now does not end the schedule.
        Preconditions.schedule(context, id)
        when (id) {
            Preconditions.SCAN -> context.startService(
                Intent(context, AvScanService::class.java).putExtra("scanType", ScanType.STORAGE.ordinal)
            )
            Preconditions.UPDATE -> context.startService(Intent(context, AvUpdateService::class.java))
        }
    }
}
