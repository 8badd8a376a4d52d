package app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsavo.sd3prj.security.database.WebProtectionDao;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Kind 0 expects AppLockSettingsFragment data with an AppLockViewHolder; any other kind expects a
 * web protection record with its RecordViewHolder. Case order inside the switch has no effect.
 */
public final class ItemViewClickListener implements View.OnClickListener {
    public final int kind;
    public final AppFragment owner;
    public final Object data;
    public final RecyclerView.ViewHolder holder;

    public ItemViewClickListener(AppFragment baseFragment, Object data, RecyclerView.ViewHolder viewHolder, int i) {
        this.kind = i;
        this.owner = baseFragment;
        this.data = data;
        this.holder = viewHolder;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            default:
                WebProtectionRecordFragment listener = (WebProtectionRecordFragment) this.owner;
                WebProtectionDao.WebProtectionRecord record = (WebProtectionDao.WebProtectionRecord) this.data;
                WebProtectionRecordFragment.ContentAdapter.RecordViewHolder viewHolder = (WebProtectionRecordFragment.ContentAdapter.RecordViewHolder) this.holder;
                Intrinsics.checkNotNullParameter(listener, "this$0");
                Intrinsics.checkNotNullParameter(record, "$webProtectionRecord");
                Intrinsics.checkNotNullParameter(viewHolder, "$holder");
                // In select mode the checkbox and selectedRecords change together, so they stay in
                // step.
                if (listener.isSelectMode) {
                    if (listener.selectedRecords.contains(record)) {
                        viewHolder.binding.checkBox.setChecked(false);
                        listener.selectedRecords.remove(record);
                    } else {
                        viewHolder.binding.checkBox.setChecked(true);
                        listener.selectedRecords.add(record);
                    }
                } else if (viewHolder.binding.expandArrow.getRotation() == 0.0f) {
                    // Collapsed: expand the details
                    viewHolder.binding.expandArrow.setRotation(90.0f);
                    viewHolder.binding.detailsLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.binding.expandArrow.setRotation(0.0f);
                    viewHolder.binding.detailsLayout.setVisibility(View.GONE);
                }
                return;
            case 0:
                AppLockSettingsFragment this$02 = (AppLockSettingsFragment) this.owner;
                AppLockSettingsFragment.AppInfo applicationData = (AppLockSettingsFragment.AppInfo) this.data;

                AppLockSettingsFragment.AppListAdapter.AppLockViewHolder viewHolder2 = (AppLockSettingsFragment.AppListAdapter.AppLockViewHolder) holder;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                Intrinsics.checkNotNullParameter(applicationData, "$applicationData");
                Intrinsics.checkNotNullParameter(viewHolder2, "$holder");
                LifecycleCoroutineScope scope2 = this$02.getLifecycleScope(this$02);
                // The data passed here is the same object as applicationData.
                BuildersKt.launch(scope2, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        (coroutineScope, continuation) -> ToggleLockContinuationKt.toggleAppLock(this$02, applicationData, viewHolder2, continuation));
                return;
        }
    }

}
