/*
 * When invoked, makes the fragment's DialogHostActivity toggle its general dialog, passing a
 * SummaryClickAction with the possibly null root view and the fragment.
 */
package app.ui

import android.view.View

internal class ViewClickAction(private val root: View?, private val fragment: WebProtectionMainFragment) : () -> Unit {
    override fun invoke() {
        (fragment.requireActivity() as DialogHostActivity).toggleGeneralDialog(SummaryClickAction(root, fragment))
    }
}
