package app.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import com.ralsavo.sd3prj.premium.R
import app.dialog.AppDialogs

/**
 * Base fragment with helpers for fragment navigation and dialog cleanup.
 */
open class AppFragment : Fragment() {
    companion object {
        const val INITIAL_STATE = 0
    }

    // --------------------------------------------------------------------------------------------
    // public methods
    // --------------------------------------------------------------------------------------------

    /**
     * @return true if the back press action is managed by the fragment, otherwise false
     */
    open fun isBackHandled(): Boolean {
        // by default the fragment doesn't handle the back press
        return false
    }

    // --------------------------------------------------------------------------------------------
    // fragment lifecycle
    // --------------------------------------------------------------------------------------------

    /**
     * Called to do initial creation of a fragment. This is called after onAttach and before
     * onCreateView
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved
     * state, this is the state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // enable the options menu
        setHasOptionsMenu(true)
    }

    /**
     * Called when the fragment is no longer in use
     */
    override fun onDestroy() {
        // currentDialog is a single shared reference, so destroying any fragment dismisses and
        // forgets whatever dialog is current, not only one this fragment opened.
        super.onDestroy()

        // dialog is being shown?
        if (AppDialogs.currentDialog != null && AppDialogs.currentDialog!!.isShowing) {
            // dismiss the dialog
            AppDialogs.currentDialog?.dismiss()
        }

        // clear pointer
        AppDialogs.currentDialog = null
    }

    /**
     * Replaces or adds the given fragment in the content container and adds the transaction
     * to the back stack
     *
     * @param fragment the fragment destination
     */
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        // perform the fragment operation
        val transaction: FragmentTransaction = parentFragmentManager.beginTransaction()

        // replace or add the content fragment
        if (addToBackStack) {
            // With addToBackStack the destination replaces the content; otherwise it is layered
            // over the current fragment. The class name serves as the tag, so one instance per
            // class can be looked up.
            transaction.replace(R.id.fl_content, fragment, fragment::class.java.name)
        } else {
            transaction.add(R.id.fl_content, fragment, fragment::class.java.name)
        }

        // add to the back stack
        transaction.addToBackStack(fragment::class.java.name)

        // commit the changes
        transaction.commit()
    }

    /**
     * Declared as a member, so this is usable only inside AppFragment subclasses. The scope is
     * cancelled when that owner is destroyed.
     */
    fun LifecycleOwner.getLifecycleScope(): LifecycleCoroutineScope {
        return lifecycle.coroutineScope
    }
}
