/*
 * Supplies Gson with the full generic type of AvScanSummary for serializing scan summaries.
 */
package antivirus.background

import com.ralsavo.sd3prj.security.service.AvScanService
import com.google.gson.reflect.TypeToken

class AvScanSummaryTypeToken : TypeToken<AvScanService.AvScanSummary>()
