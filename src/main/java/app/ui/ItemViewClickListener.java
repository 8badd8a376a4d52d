/*
 * Handles a click on a list row, using the view holder it was bound with, for one of two fragments
 * chosen by kind. Kind 0 toggles an app's lock in a coroutine launched on the main dispatcher in
 * the settings fragment's lifecycle scope. Any other kind works on a web-protection row. In select
 * mode it flips the row's checkbox and the record's membership in the shared selectedRecords list;
 * otherwise it expands or collapses the row's details.
 */
package app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsavo.sd3prj.security.database.WebProtectionDao;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class ItemViewClickListener implements View.OnClickListener {
    public final int kind;
    public final AppFragment owner;
    public final Object data;
    /**
     * Cast to a different ViewHolder subclass in each branch, so it must match the kind.
     */
    public final RecyclerView.ViewHolder holder;

    public ItemViewClickListener(AppFragment owner, Object data, RecyclerView.ViewHolder viewHolder, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.holder = viewHolder;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            default:
                WebProtectionRecordFragment recordFragment = (WebProtectionRecordFragment) this.owner;
                WebProtectionDao.WebProtectionRecord record = (WebProtectionDao.WebProtectionRecord) this.data;
                WebProtectionRecordFragment.ContentAdapter.RecordViewHolder viewHolder = (WebProtectionRecordFragment.ContentAdapter.RecordViewHolder) this.holder;
                Intrinsics.checkNotNullParameter(recordFragment, "this$0");
                Intrinsics.checkNotNullParameter(record, "$webProtectionRecord");
                Intrinsics.checkNotNullParameter(viewHolder, "$holder");
                // Each branch changes the checkbox and the selection list together, so the box
                // stays in step with the list.
                if (recordFragment.isSelectMode) {
                    if (recordFragment.selectedRecords.contains(record)) {
                        viewHolder.binding.checkBox.setChecked(false);
                        recordFragment.selectedRecords.remove(record);
                    } else {
                        viewHolder.binding.checkBox.setChecked(true);
                        recordFragment.selectedRecords.add(record);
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
                AppLockSettingsFragment settingsFragment = (AppLockSettingsFragment) this.owner;
                AppLockSettingsFragment.AppInfo applicationData = (AppLockSettingsFragment.AppInfo) this.data;

                AppLockSettingsFragment.AppListAdapter.AppLockViewHolder appViewHolder = (AppLockSettingsFragment.AppListAdapter.AppLockViewHolder) holder;
                Intrinsics.checkNotNullParameter(settingsFragment, "this$0");
                Intrinsics.checkNotNullParameter(applicationData, "$applicationData");
                Intrinsics.checkNotNullParameter(appViewHolder, "$holder");
                LifecycleCoroutineScope scope = settingsFragment.getLifecycleScope(settingsFragment);
                // The toggle runs as a coroutine and the click returns at once; the holder is
                // handed to it along with the app data.
                BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                        (coroutineScope, continuation) -> ToggleLockContinuationKt.toggleAppLock(settingsFragment, applicationData, appViewHolder, continuation));
                return;
        }
    }

}
