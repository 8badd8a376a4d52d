package app.ui;

import androidx.fragment.app.FragmentManager;

import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import app.dialog.DialogClickListener;
import app.logging.Logger;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 drives MainFetActivity; any other kind drives MainPremiumActivity. Both follow the same
 * steps on the back stack count.
 */
public final class BackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
    public final int kind;
    public final DialogHostActivity owner;

    public BackStackChangedListener(DialogHostActivity baseActivity, int i) {
        this.kind = i;
        this.owner = baseActivity;
    }

    @Override
    public final void onBackStackChanged() {

        switch (kind){
            default: {
                MainPremiumActivity activity = (MainPremiumActivity) owner;
                Object[] objArr = MainPremiumActivity.fragments;

                Intrinsics.checkNotNullParameter(activity, "this$0");
                Logger.log(Intrinsics.j(activity.getSupportFragmentManager().getBackStackEntryCount(), "onBackStackChanged = "));
                // With entries on the stack, f(false) is applied and a navigation listener is set;
                // at the root, f(true) is applied and the listener is cleared.
                if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    e.c_2 actionBarDrawerToggle2 = activity.actionBarDrawerToggle;
                    // The toggle must be initialized before any back stack change, otherwise
                    // UninitializedPropertyAccessException is thrown.
                    if (actionBarDrawerToggle2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    actionBarDrawerToggle2.f(false);
                    e.c_2 actionBarDrawerToggle3 = activity.actionBarDrawerToggle;
                    if (actionBarDrawerToggle3 != null) {
                        actionBarDrawerToggle3.i = new NavigateBackClickListener(activity);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                } else {
                    e.c_2 actionBarDrawerToggle4 = activity.actionBarDrawerToggle;
                    if (actionBarDrawerToggle4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    actionBarDrawerToggle4.f(true);
                    e.c_2 actionBarDrawerToggle5 = activity.actionBarDrawerToggle;
                    if (actionBarDrawerToggle5 != null) {
                        actionBarDrawerToggle5.i = null;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                }
                return;
            }
            case 0: {
                MainFetActivity activity = (MainFetActivity) owner;

                Intrinsics.checkNotNullParameter(activity, "this$0");
                Logger.log(Intrinsics.j(activity.getSupportFragmentManager().getBackStackEntryCount(), "onBackStackChanged = "));
                // This branch mirrors the MainPremiumActivity branch but reads the drawerToggle
                // field.
                if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    e.c_2 actionBarDrawerToggle2 = activity.drawerToggle;
                    if (actionBarDrawerToggle2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    actionBarDrawerToggle2.f(false);
                    e.c_2 actionBarDrawerToggle3 = activity.drawerToggle;
                    if (actionBarDrawerToggle3 != null) {
                        // MainFetActivity uses DialogClickListener with kind 3 as its navigation
                        // handler, not NavigateBackClickListener.
                        actionBarDrawerToggle3.i = new DialogClickListener(3, activity);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                } else {
                    e.c_2 actionBarDrawerToggle4 = activity.drawerToggle;
                    if (actionBarDrawerToggle4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionBarDrawerToggle");
                        throw null;
                    }
                    actionBarDrawerToggle4.f(true);
                    e.c_2 actionBarDrawerToggle5 = activity.drawerToggle;
                    if (actionBarDrawerToggle5 != null) {
                        // Clearing i at the root keeps a stale back handler from staying attached.
                        actionBarDrawerToggle5.i = null;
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
