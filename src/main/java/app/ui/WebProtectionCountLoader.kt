/*
 * Counts web protection records timed between local midnight thirty days ago and now.
 */
package app.ui

import com.ralsavo.sd3prj.security.LCApplication
import java.util.Calendar

suspend fun WebProtectionCountLoader() : Int {
    val db = LCApplication.getInstance().database
    val dao = db.webProtectionDao()

    val cal = Calendar.getInstance()
    // A run at 15:20 on the 31st starts the window at 00:00 on the 1st.
    cal.add(Calendar.DATE, -30)
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0

    return dao.getByTimeRange(cal.timeInMillis, System.currentTimeMillis()).size
}
