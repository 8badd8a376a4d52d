/*
 * Turns a click on one of PermissionFragment's rows into an action. The detect row runs
 * doDetection in a main-thread coroutine bound to the fragment's lifecycle. Each category row
 * opens PermissionDetailFragment for its group index. A null view or any other id does nothing.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CategoryClickAction(
  private val view: View?,
  private val owner: PermissionFragment
) : () -> Unit {

  override fun invoke() {
    when (view?.id) {
      R.id.cl_detect -> {
        owner.lifecycleScope.launch(Dispatchers.Main) {
          owner.doDetection()
        }
      }

      R.id.cl_location -> {
        // Indices 0 to 3 follow the location, account, message and contacts rows; a row with an
        // empty group stays put, and a missing key makes !! throw.
        if (owner.permissionsByGroup[0]!!.size > 0) {
          owner.replaceFragment(PermissionDetailFragment(0, owner.permissionsByGroup), false)
        }
      }

      R.id.cl_account -> {
        if (owner.permissionsByGroup[1]!!.size > 0) {
          owner.replaceFragment(PermissionDetailFragment(1, owner.permissionsByGroup), false)
        }
      }

      R.id.cl_message -> {
        if (owner.permissionsByGroup[2]!!.size > 0) {
          owner.replaceFragment(PermissionDetailFragment(2, owner.permissionsByGroup), false)
        }
      }

      R.id.cl_contacts -> {
        if (owner.permissionsByGroup[3]!!.size > 0) {
          owner.replaceFragment(PermissionDetailFragment(3, owner.permissionsByGroup), false)
        }
      }
    }
  }

}
