/*
 * Handles a row click for one of two fragments, chosen by kind. Kind 0 opens the lock schedule
 * screen for an app and passes its package name as an argument. Any other kind starts a coroutine
 * on the main dispatcher, in the record fragment's lifecycle scope, that saves the clicked
 * web-protection record.
 */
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

    public ItemClickListener(AppFragment owner, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0:
                AppLockSettingsFragment settingsFragment = (AppLockSettingsFragment) this.owner;
                AppLockSettingsFragment.AppInfo applicationData = (AppLockSettingsFragment.AppInfo) this.data;
                Intrinsics.checkNotNullParameter(settingsFragment, "this$0");
                Intrinsics.checkNotNullParameter(applicationData, "$applicationData");
                String packageName = applicationData.packageName;
                Intrinsics.checkNotNullParameter(packageName, "packageName");
                AppLockScheduleFragment fragment = new AppLockScheduleFragment();
                Bundle bundle = new Bundle();
                // The package name travels under the key packageName, so the receiving fragment
                // must read the same key.
                bundle.putString("packageName", packageName);
                fragment.setArguments(bundle);
                settingsFragment.replaceFragment(fragment, true);
                return;
            default:
                WebProtectionRecordFragment recordFragment = (WebProtectionRecordFragment) this.owner;
                WebProtectionDao.WebProtectionRecord record = (WebProtectionDao.WebProtectionRecord) this.data;

                Intrinsics.checkNotNullParameter(recordFragment, "this$0");
                Intrinsics.checkNotNullParameter(record, "$webProtectionRecord");
                LifecycleCoroutineScope scope = recordFragment.getLifecycleScope(recordFragment);
                // The coroutine runs in the scope from getLifecycleScope, on the main dispatcher,
                // and starts at once with CoroutineStart.DEFAULT; the click returns without
                // waiting for the save.
                BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        (coroutineScope, continuation) -> new WebProtectionRecordSaver(recordFragment, record).save(continuation));
                return;
        }
    }
}
