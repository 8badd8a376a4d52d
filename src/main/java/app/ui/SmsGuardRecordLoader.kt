/*
 * Replaces the fragment's records with the SMS guard entries from local midnight thirty days ago
 * up to the moment of the query, and returns whether the list gained any items.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import java.util.Calendar

class SmsGuardRecordLoader(private val fragment: SmsGuardRecordFragment) {
    fun load(): Boolean {
        // Called at 14:35, the range starts at 00:00 thirty days earlier, so the first day is
        // always whole.
        val calendar = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, -30)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        fragment.records.clear()
        // addAll returns false when the query finds nothing; the list is still left empty by the
        // clear above.
        return fragment.records.addAll(LCApplication.getInstance().database.smsGuardDao()
            .getByTimeRange(calendar.timeInMillis, System.currentTimeMillis()))
    }
}
