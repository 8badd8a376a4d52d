package app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.ralsavo.sd3prj.security.view.LongClickAction;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainPremiumLongClickListener implements View.OnLongClickListener {
    public final MainPremiumActivity activity;

    public MainPremiumLongClickListener(MainPremiumActivity mainPremiumActivity) {
        this.activity = mainPremiumActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainPremiumActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        LifecycleCoroutineScopeImpl scope = this$0.activityScopeOf(this$0);
        jb.c_2 coroutineContext = gb.i0_2.a;
        // Work runs in the activity's lifecycle scope rather than inside the click callback.
        b7.m1_2.q(scope, ib.k_2.a, new LongClickAction(this$0, null), 2);
        // Returning true marks the long press as handled, so no ordinary click follows it.
        return true;
    }
}
