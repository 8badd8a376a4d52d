/*
 * Keeps the toolbar's drawer toggle in step with the fragment back stack of one of two activity
 * types, chosen by kind. After each back-stack change it logs the entry count. With at least one
 * entry, the drawer indicator is turned off and the toolbar navigation button gets a listener that
 * goes back; with none, the indicator returns and the listener is removed. Both branches read the
 * activity's drawer toggle twice and throw UninitializedPropertyAccessException if it is not set,
 * so the listener must only be registered after the toggle exists.
 */
package app.ui;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;

import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import app.dialog.DialogClickListener;
import logger.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class BackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
    /**
     * 0 means the owner is a MainFetActivity and any other value means a MainPremiumActivity; a
     * mismatch fails on the cast.
     */
    public final int kind;
    public final DialogHostActivity owner;

    public BackStackChangedListener(DialogHostActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onBackStackChanged() {

        switch (kind){
            default: {
                // The default branch comes first in the switch but still runs only for kinds other
                // than 0.
                MainPremiumActivity activity = (MainPremiumActivity) owner;

                Intrinsics.checkNotNullParameter(activity, "this$0");
                Logger.log("onBackStackChanged = " + activity.getSupportFragmentManager().getBackStackEntryCount());
                // With entries on the stack, the drawer indicator is hidden and a navigation
                // listener is set; at the root, it is shown and the listener is cleared.
                if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    ActionBarDrawerToggle actionBarDrawerToggle2 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle2 == null) {
                        // The call itself throws, so the throw after it is never reached; the
                        // message names the toggle property.
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    actionBarDrawerToggle2.setDrawerIndicatorEnabled(false);
                    ActionBarDrawerToggle actionBarDrawerToggle3 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle3 != null) {
                        // Back navigation in this branch goes through NavigateBackClickListener,
                        // which calls onBackPressed on the activity.
                        actionBarDrawerToggle3.setToolbarNavigationClickListener(new NavigateBackClickListener(activity));
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                } else {
                    ActionBarDrawerToggle actionBarDrawerToggle4 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    // At the root the drawer indicator comes back; for example, popping the only
                    // entry gives a count of 0 and lands here.
                    actionBarDrawerToggle4.setDrawerIndicatorEnabled(true);
                    ActionBarDrawerToggle actionBarDrawerToggle5 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle5 != null) {
                        actionBarDrawerToggle5.setToolbarNavigationClickListener(null);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                }
                return;
            }
            case 0: {
                // Same logic as the default branch, but for MainFetActivity and with a different
                // back listener.
                MainFetActivity activity = (MainFetActivity) owner;

                Intrinsics.checkNotNullParameter(activity, "this$0");
                Logger.log("onBackStackChanged = " + activity.getSupportFragmentManager().getBackStackEntryCount());
                if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    ActionBarDrawerToggle actionBarDrawerToggle2 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    actionBarDrawerToggle2.setDrawerIndicatorEnabled(false);
                    ActionBarDrawerToggle actionBarDrawerToggle3 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle3 != null) {
                        // The toolbar's navigation button is wired to DialogClickListener with
                        // code 3, bound to this activity, instead of NavigateBackClickListener.
                        actionBarDrawerToggle3.setToolbarNavigationClickListener(new DialogClickListener(3, activity));
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                } else {
                    ActionBarDrawerToggle actionBarDrawerToggle4 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    actionBarDrawerToggle4.setDrawerIndicatorEnabled(true);
                    ActionBarDrawerToggle actionBarDrawerToggle5 = activity.getDrawerToggle();
                    if (actionBarDrawerToggle5 != null) {
                        // Clearing it at the root keeps a stale back handler from staying attached.
                        actionBarDrawerToggle5.setToolbarNavigationClickListener(null);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                }
                return;
            }
        }
    }
}
