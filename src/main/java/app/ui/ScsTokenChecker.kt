package app.ui

import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import logger.Logger

class ScsTokenChecker {

    suspend fun check(): Boolean {
        var credential = CredentialSCS.getInstance()

        // An unexpired credential is used as it is; a missing or expired one triggers a token
        // request.
        if (credential?.isExpired() == false) {
            Logger.log("CredentialSCS = $credential")
            return credential != null
        }

        val success = APIService.getSCSToken()
        if (success == true) {
            credential = CredentialSCS.getInstance()
        }
        // A failed refresh leaves no usable ticket, even if an expired one is still stored.
        else credential = null

        Logger.log("CredentialSCS = $credential")
        return credential != null
    }
}
