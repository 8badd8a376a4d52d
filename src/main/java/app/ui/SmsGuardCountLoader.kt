/*
 * Counts the SMS guard records logged from the start of the day thirty days ago up to now.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import java.util.Calendar

class SmsGuardCountLoader {

    fun count(): Int {
        val smsGuardDao = LCApplication.getInstance().database.smsGuardDao()
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, -30)
        // Clearing the time fields moves the start to midnight. For example, if it is 14:20 on the
        // 31st, the window begins at 00:00 on the 1st of that month.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val records = smsGuardDao.getByTimeRange(calendar.timeInMillis, System.currentTimeMillis())
        return records.size
    }
}
