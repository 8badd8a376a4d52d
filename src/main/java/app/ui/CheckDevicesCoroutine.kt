/*
 * Probes every address that shares the gateway's prefix up to its last dot. It clears the
 * fragment's device list, stores a new 255-thread pool in fragment.executor, queues one ScanTask
 * per address, then shuts the pool down and waits up to 15 seconds. It returns true only if all
 * tasks finish in time. It returns false when there is no gateway, when a submission throws, on
 * timeout, or when the wait is interrupted.
 */
package app.ui

import app.dialog.DeviceUtils
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CheckDevicesCoroutine(
    val fragment: WifiAnalysisMainFragment
) {
    operator fun invoke(): Boolean {
        // Results from an earlier run are dropped before any new task is queued.
        fragment.devices.clear()
        // One thread per address, so all 255 probes can run at once.
        fragment.executor = Executors.newFixedThreadPool(255)
        if (fragment.executor == null) {
            return false
        }
        val gatewayAddress: String? = DeviceUtils.getGatewayAddress()
        // Without a gateway there is no network prefix to scan
        if (gatewayAddress == null) return false
        // Network prefix of the gateway address, up to and including the last dot
        val networkPrefix: String? = gatewayAddress?.substring(0, gatewayAddress.lastIndexOf(".") + 1)
        // i runs from 1 to 255. A gateway a.b.c.d gives the prefix "a.b.c.", so the targets are
        // a.b.c.1 through a.b.c.255.
        var i: Int = 1
        while (true) {
            StringBuilder().run {
                var sb: StringBuilder = this
                sb = sb.append(networkPrefix)
                sb = sb.append(i)
                sb.toString()
            }.let {
                // A failed submission aborts the scan with false. Tasks already queued keep
                // running on the pool.
                try {
                    fragment.executor!!.execute(
                        fragment.ScanTask(it)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            }
            // The loop ends only here or on failure. shutdown stops new submissions but lets
            // queued tasks finish.
            if (i == 255) {
                fragment.executor!!.shutdown()
                try {
                    // The 15 seconds cover all tasks together. On timeout the method returns
                    // false, and the running tasks are not interrupted.
                    if (!fragment.executor!!.awaitTermination(15L, TimeUnit.SECONDS)) {
                        return false
                    }
                    return true
                } catch (e2: InterruptedException) {
                    e2.printStackTrace()
                    return false
                }
            }
            i += 1

        }

    }
}
