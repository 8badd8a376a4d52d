package app.ui

import android.content.Intent
import android.util.Base64
import app.license.License
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.view.WebViewActivity
import org.json.JSONObject

suspend fun WebViewActivity.handleFETRedirect(code: String) {
    val token = APIService.getFETToken(code)
        ?: throw Exception("Error: Token is null")
    // The id token is a JWT; its second part carries the claims
    val payload = token.idToken.split(".")[1]
    // The JWT parts are base64url, decoded as a byte array before JSON parsing.
    val decodeBytes = Base64.decode(payload.toByteArray(), Base64.URL_SAFE)
    val decodeString = String(decodeBytes)
    val tokenJson = JSONObject(decodeString)
    val uid = tokenJson.optString("sub")
    // A missing claim gives "" from optString, and toInt then throws NumberFormatException.
    val paidType = tokenJson.optString("paid_type").toInt()
    val subType = tokenJson.optString("sub_type").toInt()
    // A rejected credential stops here, before any license refresh.
    if (!CredentialFET.setInstance(token.idToken, uid, paidType, subType)) {
        throw Exception("Error: CredentialFET is invalid")
    }
    License.refreshWithFET()
    // Loaded only after the refresh; a null license aborts the redirect.
    License.load() ?: throw Exception("Error: License is null")
    val intent = Intent(this, MainFetActivity::class.java).apply {
        // If MainFetActivity is already in the task, the activities above it are removed.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    startActivity(intent)
    // Finishing keeps this web view out of the back stack.
    finish()
}
