/*
 * Makes a view click act like the system back button on the premium activity by calling its
 * onBackPressed.
 */
package app.ui;

import android.view.View;

import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import kotlin.jvm.internal.Intrinsics;

public final class NavigateBackClickListener implements View.OnClickListener {
    public final MainPremiumActivity activity;

    public NavigateBackClickListener(MainPremiumActivity mainPremiumActivity) {

        this.activity = mainPremiumActivity;
    }

    @Override
    public final void onClick(View view) {
        MainPremiumActivity activity = this.activity;

        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.onBackPressed();
    }
}
