/*
 * Saves a lock schedule for the schedule fragment, but first checks it against that fragment's
 * other schedules. Input with a missing field or an empty packageName is rejected. The other
 * schedules are then spread over seven weekday lists, and any range that runs past midnight is
 * split at the day end 1440. The new range is tested against the list of each of its days. A
 * failed check shows a toast on Main and writes nothing; otherwise the row is inserted or updated
 * through the DAO and the adapter is refreshed on Main.
 */
package app.ui

import android.view.View
import android.widget.Toast
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppLockScheduleFragment.insertOrUpdateData(entry: AppLockScheduleDao.AppLockSchedule, position: Int) {
  // After this check the days, from and to of entry are all set, and the !! uses below rely on
  // that.
  if (packageName.isEmpty() || entry.days == null || entry.from == null || entry.to == null) {
    withContext(Dispatchers.Main) {
      val toast = Toast.makeText(requireContext(), R.string.general_invalid_input, Toast.LENGTH_LONG)
      toast.show()
    }
    return
  }

  // Time ranges of the other schedules per weekday; a range past midnight is split over two days.
  val daySchedules = ArrayList<ArrayList<AppLockScheduleDao.AppLockSchedule>>()
  // Index i holds the ranges on weekday index i, so every value in days must be 0 to 6 after
  // toInt.
  for (i in 0..6) {
    val dayList = ArrayList<AppLockScheduleDao.AppLockSchedule>()
    daySchedules.add(dayList)
  }

  val scheduleIterator = contentAdapter.appLockScheduleList.iterator()
  while (scheduleIterator.hasNext()) {
    val schedule = scheduleIterator.next()
    // Skipping the row that has the entry's own id stops an update from being compared with its
    // own stored copy.
    if (entry.id != schedule.id) {
      // Rows already in the list must have days, from and to set, or these !! calls throw.
      val dayIterator = schedule.days!!.iterator()
      while (dayIterator.hasNext()) {
        val day = dayIterator.next().toInt()
        val from = schedule.from!!
        val to = schedule.to!!
        // Example: a stored 1320–120 on day 2 adds 1320–1440 to day 2 and 0–120 to day 3; on day 6
        // the second half wraps to day 0.
        if (from > to) {
          daySchedules[day].add(
            AppLockScheduleDao.AppLockSchedule(
              packageName,
              null,
              schedule.from,
              1440,
            )
          )
          daySchedules[(day + 1) % 7].add(
            AppLockScheduleDao.AppLockSchedule(
              packageName,
              null,
              0,
              schedule.to,
            )
          )
        } else {
          daySchedules[day].add(
            AppLockScheduleDao.AppLockSchedule(
              packageName,
              null,
              schedule.from,
              schedule.to,
            )
          )
        }
      }
    }
  }

  // Check whether the new range overlaps any existing range on one of its days.
  var conflict = false
  val dayIterator = entry.days!!.iterator()
  dayLoop@ while (dayIterator.hasNext()) {
    val day = dayIterator.next().toInt()
    val from = entry.from!!
    val to = entry.to!!
    if (from > to) {
      val start = entry.from!!
      val end = entry.to!!
      val sameDay = daySchedules[day]

      val sameDayIterator = sameDay.iterator()
      while (sameDayIterator.hasNext()) {
        val appLockSchedule = sameDayIterator.next()
        val startFrom = appLockSchedule.from!!
        // Overlap means the new start lies in [from, to), or the new end is past `from` and at or
        // before `to`. With 600–720 stored, 660–780 and 540–660 conflict; 540–600 only touches it
        // and passes.
        // A new range that contains a stored one, like 540–780 here, conflicts too.
        if (start <= startFrom) {
          conflict = true
          break@dayLoop
        }
        if (start >= startFrom) {
          val startTo = appLockSchedule.to!!
          if (start < startTo) {
            conflict = true
            break@dayLoop
          }
        }
        val endFrom = appLockSchedule.from!!
        if (1440 <= endFrom) {
          continue
        }
        val endTo = appLockSchedule.to!!
        if (1440 <= endTo) {
          conflict = true
          break@dayLoop
        }
      }

      // The part of the new range after midnight is tested against the next day's list, and (day +
      // 1) % 7 wraps 6 to 0.
      val nextDay = daySchedules[(day + 1) % 7]
      val nextDayIterator = nextDay.iterator()
      while (nextDayIterator.hasNext()) {
        val appLockSchedule = nextDayIterator.next()
        val startFrom = appLockSchedule.from!!
        if (appLockSchedule.to!! <= end) {
          conflict = true
          break@dayLoop
        }
        if (0 >= startFrom) {
          val startTo = appLockSchedule.to!!
          if (0 < startTo) {
            conflict = true
            break@dayLoop
          }
        }
        val endFrom = appLockSchedule.from!!
        if (end <= endFrom) {
          continue
        }
        val endTo = appLockSchedule.to!!
        if (end <= endTo) {
          conflict = true
          break@dayLoop
        }
      }
    } else {
      val sameDay = daySchedules[day]
      val sameDayIterator = sameDay.iterator()
      while (sameDayIterator.hasNext()) {
        val appLockSchedule = sameDayIterator.next()
        // A stored range strictly inside the new one conflicts. The two checks below catch a new
        // start or a new end that falls inside a stored range. Equal ranges, such as 600–720
        // against a stored 600–720, conflict through the start check.
        if (entry.from!! < appLockSchedule.from!! && appLockSchedule.to!! < entry.to!!) {
          conflict = true
          break@dayLoop
        }
        val start = entry.from!!
        val startFrom = appLockSchedule.from!!
        if (start >= startFrom) {
          val startAgain = entry.from!!
          val startTo = appLockSchedule.to!!
          if (startAgain < startTo) {
            conflict = true
            break@dayLoop
          }
        }
        val end = entry.to!!
        val endFrom = appLockSchedule.from!!
        if (end <= endFrom) {
          continue
        }
        val endAgain = entry.to!!
        val endTo = appLockSchedule.to!!
        if (endAgain <= endTo) {
          conflict = true
          break@dayLoop
        }
      }
    }
  }

  // A conflict leaves the database unchanged; the toast is built on Main because Toast needs a
  // thread with a Looper.
  if (conflict) {
    withContext(Dispatchers.Main) {
      val toast = Toast.makeText(requireContext(), R.string.privacymanager_applock_schedule_list_duplicated, Toast.LENGTH_LONG)
      toast.show()
    }
    return
  }

  // The DAO calls run in the caller's context; only adapter and view changes switch to Main.
  val dao = LCApplication.getInstance().database.appLockScheduleDao()
  // Position -1 marks a new row: after the insert the whole list is reloaded from findByDay, and
  // count is read before clear so the removal notice covers every old row.
  if (position == -1) {
    dao.insert(entry)
    val list = dao.findByDay(packageName)
    withContext(Dispatchers.Main) {
      val count = contentAdapter.itemCount
      contentAdapter.appLockScheduleList.clear()
      contentAdapter.notifyItemRangeRemoved(0, count)
      contentAdapter.appLockScheduleList.addAll(list)
      contentAdapter.notifyItemRangeInserted(0, contentAdapter.itemCount)
      binding!!.tvNoItems.visibility = if (contentAdapter.itemCount == 0) View.VISIBLE else View.GONE
      updateButtons()
    }
    return
  }

  // For an existing row only the item at position is replaced and redrawn, and the empty label is
  // hidden because that row is still in the list.
  dao.update(entry)
  withContext(Dispatchers.Main) {
    contentAdapter.appLockScheduleList[position] = entry
    contentAdapter.notifyItemRangeChanged(position, 1, null)
    binding!!.tvNoItems.visibility = View.GONE
  }
}
