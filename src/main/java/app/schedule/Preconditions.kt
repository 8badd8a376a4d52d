package app.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import util.Analytics
import java.util.Calendar

/**
 * The alarms of the scheduled scan (id 10) and of the signature update (id 11). The scan follows the
 * plan "d0,...,d6,hour,minute" in AntivirusScanScheduleTime (d0 is Sunday, "1" = that day is on); the
 * update runs daily at the time of day of AntivirusScanUpdateTime. ScheduleReceiver gets the alarms.
 */
object Preconditions {
    const val SCAN = 10
    const val UPDATE = 11
    private const val DAY = 24 * 60 * 60 * 1000L

    /** The daily update runs at the time of day updates were turned on. */
    @JvmStatic
    fun defaultUpdateTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun scheduleScan(context: Context) = schedule(context, SCAN)

    @JvmStatic
    fun scheduleUpdate(context: Context) = schedule(context, UPDATE)

    /** A scheduled scan has ended: the next one is set. */
    @JvmStatic
    fun finishScan(context: Context) = scheduleScan(context)

    /** The scan plan has changed: its alarm follows it. */
    @JvmStatic
    fun updateValues(context: Context) = scheduleScan(context)

    /** Sets alarm [id] for its next time, or cancels it when its setting is off. */
    @JvmStatic
    fun schedule(context: Context, id: Int) {
        val time = nextTime(id, System.currentTimeMillis())
        if (time == null) {
            cancel(context, id)
            return
        }
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent(context, id))
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent(context, id))
        }
    }

    @JvmStatic
    fun cancel(context: Context, id: Int) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(pendingIntent(context, id))
    }

    /** When alarm [id] is next due after [now], or null while its setting is off. */
    fun nextTime(id: Int, now: Long): Long? = when (id) {
        SCAN -> if (Analytics.get(false, "AntivirusScanScheduleOnTime", "AntivirusCategory") as Boolean) {
            nextScanTime((Analytics.get("", "AntivirusScanScheduleTime", "AntivirusCategory") as String).split(","), now)
        } else null
        UPDATE -> if (Analytics.get(false, "AntivirusScanUpdate", "AntivirusCategory") as Boolean) {
            nextUpdateTime(Analytics.get(defaultUpdateTime(), "AntivirusScanUpdateTime", "AntivirusCategory") as Long, now)
        } else null
        else -> null
    }

    /** The first day switched on in [plan], at its hour and minute, after [now]; null when no day is on. */
    fun nextScanTime(plan: List<String>, now: Long): Long? {
        if (plan.size < 9) return null
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        calendar.set(Calendar.HOUR_OF_DAY, plan[7].toInt())
        calendar.set(Calendar.MINUTE, plan[8].toInt())
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        for (i in 0..7) {
            // DAY_OF_WEEK counts from 1 = Sunday
            if (calendar.timeInMillis > now && plan[calendar.get(Calendar.DAY_OF_WEEK) - 1] == "1") {
                return calendar.timeInMillis
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return null
    }

    /** The first of [first], [first] + 1 day, + 2 days... after [now]. */
    fun nextUpdateTime(first: Long, now: Long): Long =
        if (first > now) first else first + ((now - first) / DAY + 1) * DAY

    private fun pendingIntent(context: Context, id: Int): PendingIntent {
        val intent = Intent(context, ScheduleReceiver::class.java).putExtra("id", id)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context, id, intent, flags)
    }
}
