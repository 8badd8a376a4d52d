/*
 * Reacts to boot, quick-boot power-on and this app's package replacement broadcasts by starting
 * BootSettingsCheckCoroutine in the background. onReceive logs each non-empty action and launches
 * work only for those four actions. All other actions are ignored.
 */
package com.ralsavo.sd3prj.security.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import app.receiver.BootSettingsCheckCoroutine
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger

class BootReceiver : BroadcastReceiver(), DefaultLifecycleObserver
{
    // SupervisorJob keeps a failure in one launched coroutine from cancelling the scope for later
    // launches.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onReceive(context: Context?, intent: Intent?)
    {
        // Without a context there is nothing to pass to the coroutine, so the broadcast is
        // dropped.
        if (context == null) return
        intent?.action?.let {
            if (it.isNotEmpty())
            {
                Logger.log("onReceive() = $it")
                when (it)
                {
                    "android.intent.action.BOOT_COMPLETED",
                    "android.intent.action.QUICKBOOT_POWERON",
                    "com.htc.intent.action.QUICKBOOT_POWERON",
                    Intent.ACTION_MY_PACKAGE_REPLACED ->
                    {
                        scope.launch {
                            // BootSettingsCheckCoroutine is passed as the withContext block, so it
                            // runs on the IO dispatcher and leaves the main thread after launch
                            // starts on Main.
                            withContext(
                                Dispatchers.IO,
                                BootSettingsCheckCoroutine(
                                    context,
                                    null
                                )
                            )
                        }
                    }
                    else -> return
                }
            }
        }
    }

    companion object
    {
        const val DEFAULT_FLAGS = 0
    }
}
