package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import java.util.Calendar

/**
 * Returns true only when at least one record was loaded, false for an empty range.
 */
fun WebProtectionRecordFragment.loadData(): Boolean {
    // clear the list
    disabledUrls.clear()

    // load all disabled URL
    LCApplication.getInstance().database.webProtectionWhitelistDao().getAll().forEach {
        // add to the disabled URL's
        disabledUrls.add(it.url)
    }

    // calculate date initial
    val calendarDate = Calendar.getInstance()

    // set the date
    calendarDate.add(Calendar.DATE, -30)
    // Truncated to midnight, so the window starts at the start of the day 30 days back. For
    // example, run at any hour on the 31st, it starts at 00:00 on the 1st.
    calendarDate.set(Calendar.HOUR_OF_DAY, 0)
    calendarDate.set(Calendar.MINUTE, 0)
    calendarDate.set(Calendar.SECOND, 0)
    calendarDate.set(Calendar.MILLISECOND, 0)

    // clear the list
    records.clear()

    // load all records between date ranges
    return records.addAll(
        LCApplication.getInstance().database.webProtectionDao().getByTimeRange(
            calendarDate.timeInMillis,
            System.currentTimeMillis()
        )
    )
}
