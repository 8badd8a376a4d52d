package app.ui

import kotlinx.coroutines.delay
import app.ui.SettingsFragment as AppSettingFragment

/**
 * Waits 2000 ms, then sets the contact tap count back to zero.
 */
internal suspend fun preferenceClickCoroutine(fragment: AppSettingFragment)
{
    delay(2000L)

    fragment.contactTapCount = 0
}
