/*
 * Listens for package install broadcasts and asks AvScanService to scan each newly added package,
 * except this app itself.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralsavo.sd3prj.security.service.AvScanService
import com.ralsavo.sd3prj.security.service.ScanType
import logger.Logger

class PackageAddedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null && !intent.action.isNullOrEmpty()) {
            Logger.log("onReceive() = ${intent.action}")
            when (intent.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                    // The broadcast data is a package: URI, so its scheme-specific part is the
                    // installed package name.
                    val packageName = intent.data?.schemeSpecificPart
                    if (!packageName.isNullOrEmpty() && packageName != context.packageName) {
                        val avScanIntent = Intent(context, AvScanService::class.java).apply {
                            // The scan type travels as an enum ordinal, so the service must decode
                            // it with the same ScanType order.
                            putExtra("scanType", ScanType.PACKAGE.ordinal)
                            putExtra("scanPackageName", packageName)
                        }
                        context.startService(avScanIntent)
                    }
                }
            }
        }
    }
}
