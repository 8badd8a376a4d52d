package app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScope;

import com.ralsavo.sd3prj.security.database.WebProtectionDao;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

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
                AppLockSettingsFragment.AppInfo applicationData = (AppLockSettingsFragment.AppInfo) this.data;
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
                WebProtectionRecordFragment listener = (WebProtectionRecordFragment) this.owner;
                WebProtectionDao.WebProtectionRecord record = (WebProtectionDao.WebProtectionRecord) this.data;

                Intrinsics.checkNotNullParameter(listener, "this$0");
                Intrinsics.checkNotNullParameter(record, "$webProtectionRecord");
                // Saving the record runs in the holder's lifecycle scope rather than on the click.
                LifecycleCoroutineScope scope = listener.getLifecycleScope(listener);
                BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        (coroutineScope, continuation) -> new WebProtectionRecordSaver(listener, record).save(continuation));
                return;
        }
    }
}
