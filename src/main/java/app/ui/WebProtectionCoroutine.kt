/*
 * Runs WebProtectionAppsJob on IO, then opens WebProtectionFragment, adding it to the back stack.
 */
package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WebProtectionMainFragment.webProtectionCoroutine(){

    withContext(Dispatchers.IO) { WebProtectionAppsJob().run() }

    replaceFragment(WebProtectionFragment(), addToBackStack = true)
}
