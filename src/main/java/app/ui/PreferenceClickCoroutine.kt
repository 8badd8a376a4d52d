/*
 * Waits two seconds, then resets the fragment's contactTapCount to zero.
 */
package app.ui

import kotlinx.coroutines.delay

internal suspend fun preferenceClickCoroutine(fragment: SettingsFragment)
{
    delay(2000L)

    fragment.contactTapCount = 0
}
