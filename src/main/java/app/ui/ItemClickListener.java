package app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.ralsavo.sd3prj.security.database.WebProtectionDao;

import kotlin.jvm.internal.Intrinsics;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final AppFragment owner;
    public final Object data;

    /**
     * The argument order here is owner, data, kind, unlike ActionClickListener, which takes kind
     * first.
     */
    public ItemClickListener(AppFragment baseFragment, Object data, int i) {
        this.kind = i;
        this.owner = baseFragment;
        this.data = data;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0:
                AppLockSettingsFragment this$0 = (AppLockSettingsFragment) this.owner;
                AppLockSettingsFragment.ApplicationData applicationData = (AppLockSettingsFragment.ApplicationData) this.data;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullParameter(applicationData, "$applicationData");
                // The package name travels in the arguments Bundle under the key "packageName".
                int i = AppLockScheduleFragment.DEFAULT_POSITION;
                String str = applicationData.packageName;
                Intrinsics.checkNotNullParameter(str, "packageName");
                AppLockScheduleFragment fragment = new AppLockScheduleFragment();
                Bundle bundle = new Bundle();
                bundle.putString("packageName", str);
                fragment.setArguments(bundle);
                // The second argument is true for this navigation.
                this$0.replaceFragment(fragment, true);
                return;
            default:
                WebProtectionItemHolder listener = (WebProtectionItemHolder) this.owner;
                WebProtectionDao.WebProtectionRecord record = (WebProtectionDao.WebProtectionRecord) this.data;

                Intrinsics.checkNotNullParameter(listener, "this$0");
                Intrinsics.checkNotNullParameter(record, "$webProtectionRecord");
                // Saving the record runs in the holder's lifecycle scope rather than on the click.
                LifecycleCoroutineScopeImpl scope = listener.fragmentScopeOf(listener);
                jb.c_2 coroutineContext = gb.i0_2.a;
                b7.m1_2.q(scope, ib.k_2.a, new WebProtectionRecordSaver(listener, record, null), 2);
                return;
        }
    }
}
