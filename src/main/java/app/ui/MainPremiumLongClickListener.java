/*
 * On a long click, launches a LongClickAction coroutine on the main dispatcher in the premium
 * activity's scope and reports the event as handled.
 */
package app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.ralsavo.sd3prj.security.view.LongClickAction;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class MainPremiumLongClickListener implements View.OnLongClickListener {
    public final MainPremiumActivity activity;

    public MainPremiumLongClickListener(MainPremiumActivity mainPremiumActivity) {
        this.activity = mainPremiumActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainPremiumActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        LifecycleCoroutineScopeImpl scope = activity.activityScopeOf(activity);
        BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new LongClickAction(activity, null));
        // Returning true consumes the long press, so no ordinary click is delivered for the same
        // touch.
        return true;
    }
}
