/*
 * When invoked, toggles the host DialogHostActivity's general dialog with a SummaryClickHandler
 * for this view and fragment.
 */
package app.ui

import android.view.View

class PermissionLambda(private val view: View, private val fragment: AppLockMainFragment): () ->Unit {

    override fun invoke() {
        (fragment.requireActivity() as DialogHostActivity).toggleGeneralDialog(
            SummaryClickHandler(view, fragment)
        )
    }

}
