/*
 * Sends one batch of files to a cloud lookup service and returns the results it gives back. A new
 * service client is built on every call from the model, app key and device serial.
 */
package av.scan

import android.util.SparseArray
import com.ralsavo.sd3prj.security.sdk.api.APIRetrofit
import com.ralsavo.sd3prj.security.sdk.api.APIService

internal class CloudBatchScanner(private val deviceSSN: String) : BatchScanner {
    private val model = "AAV-L01-003"
    private val appKey = "YOUR_APP_KEY"

    override suspend fun scan(files: ArrayList<AvScanFile>): List<AvScanResult> {
        val req = mutableListOf<APIRetrofit.AvRequest>()
        val reqMap = SparseArray<AvScanFile>()
        val casService = APIService(model,appKey,deviceSSN)
        //scan files from cloud
        for (i in 0 until files.size){
            req.add(APIRetrofit.AvRequest(i, files[i].sha1, files[i].dexSha1,files[i].sigSha1, files[i].packageName, files[i].fileName, 5, files[i].size,files[i].appName,files[i].source))
            // The same index i tags the request and keys the file here, so the two lists pair up.
            reqMap.put(i, files[i])

        }

        return casService.getCASResult(req.toTypedArray(),reqMap)
    }
}
