/*
 * A no-argument callback that asks the contacts fragment to check permission.
 */
package app.ui

class ContactsRestoreLambda(private val fragment: ContactsMainFragment) : () -> Unit {
    override fun invoke() {
        fragment.checkPermission()
    }
}
