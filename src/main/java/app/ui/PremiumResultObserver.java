/*
 * Connects the premium activity to billing LiveData and to a sign-in activity result. A
 * BillingFlowParams value starts the purchase flow through the application's billing client. Any
 * other value is treated as a purchase list and, when non-null, synced in a coroutine on the main
 * dispatcher. A sign-in result of RESULT_OK starts a separate coroutine that syncs purchases after
 * sign-in.
 */
package app.ui;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.ralsavo.sd3prj.security.LCApplication;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import java.util.List;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import logger.Logger;
import kotlin.jvm.internal.Intrinsics;

/**
 * The premium screen's billing observer: a purchase flow posted to licenseEvent is launched, a
 * purchases update syncs the licence; and the sign-in result.
 */
public final class PremiumResultObserver implements Observer, ActivityResultCallback {
    public final MainPremiumActivity activity;

    public PremiumResultObserver(MainPremiumActivity mainPremiumActivity) {

        this.activity = mainPremiumActivity;
    }

    @Override
    public final void onChanged(Object value) {
        MainPremiumActivity activity = this.activity;
        // The type test comes first because one observer receives values of two types; anything
        // that is not BillingFlowParams must be a List, or the cast fails.
        if (value instanceof BillingFlowParams) {
            ((LCApplication) activity.getApplication()).getBillingClientLifecycle().launchBillingFlow(activity, (BillingFlowParams) value);
            return;
        }
        List list = (List) value;

        Intrinsics.checkNotNullParameter(activity, "this$0");
        // A null list is ignored, so no sync runs.
        if (list != null) {
            LifecycleCoroutineScopeImpl scope = activity.activityScopeOf(activity);
            BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, (coroutineScope, continuation) -> new PurchaseSyncCoroutine(list, activity).run(continuation));
        }

    }

    @Override
    public final void onActivityResult(Object result) {
        MainPremiumActivity activity = this.activity;
        ActivityResult it = (ActivityResult) result;

        Intrinsics.checkNotNullParameter(activity, "this$0");
        Logger.log(Intrinsics.stringPlus("onActivityResult() = ", it));
        // Canceled and other result codes are only logged.
        if (it.getResultCode() == Activity.RESULT_OK) {
            LifecycleCoroutineScopeImpl scope = activity.activityScopeOf(activity);
            BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, (coroutineScope, continuation) -> SignInPurchaseSyncKt.SignInPurchaseSync(activity, continuation));
        }
    }

}
