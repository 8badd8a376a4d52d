/*
 * Routes clicks for WebProtectionMainFragment: the summary row pushes WebProtectionRecordFragment,
 * the settings button runs webProtectionCoroutine in its lifecycle scope, and other ids do
 * nothing.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SummaryClickAction(
  private val view: View?,
  private val owner: WebProtectionMainFragment
) : () -> Unit {

  override fun invoke() {
    when (view?.id) {
      R.id.cl_summary -> {
        owner.replaceFragment(WebProtectionRecordFragment(), true);
      }

      R.id.b_settings -> {
        owner.lifecycleScope.launch(Dispatchers.Main) {
          owner.webProtectionCoroutine();
        }
      }
    }
  }

}
