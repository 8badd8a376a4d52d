package com.ralsavo.sd3prj.security.view

import app.ui.SignInPurchaseSync
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The long press on the premium licence dialog's title: the licence is refreshed from the server
 * with the first purchase, then the drawer's rows (refreshStatus).
 */
class LongClickAction(private val activity: MainPremiumActivity, continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = SignInPurchaseSync(activity)
}
