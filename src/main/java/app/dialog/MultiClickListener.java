/*
 * Shares one click handler between two unrelated screens, with kind deciding how the three untyped
 * fields are cast. Kind 0 validates an email from an email dialog, hands it to Analytics, closes
 * the shared current dialog and notifies the callback. Any other kind treats the fields as an SMS
 * guard record fragment, a record and its view holder. It toggles the record's selection while the
 * fragment is in selection mode, and otherwise expands or collapses the record's details.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Patterns;
import android.view.View;

import app.ui.SmsGuardRecordFragment;

import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.premium.databinding.DialogEmailBinding;
import com.ralsavo.sd3prj.security.database.SmsGuardDao;

import util.Analytics;
import kotlin.jvm.internal.Intrinsics;

public final class MultiClickListener implements View.OnClickListener {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Field order matters per kind: for kind 0 first is the email binding, second the activity and
     * third the callback; for other kinds they are the fragment, the record and the view holder.
     */
    public MultiClickListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {

        int kind = this.kind;
        switch (kind) {
            case 0: {
                DialogEmailBinding binding = (DialogEmailBinding) this.first;
                {
                    Intrinsics.checkNotNullParameter(binding, "$binding");
                    Activity activity = (Activity) this.second;
                    Intrinsics.checkNotNullParameter(activity, "$activity");
                    // Unlike the binding and activity, the callback is not null-checked here; a
                    // null callback is skipped after the dialog closes.
                    AppDialogs.DialogAction dialogCallBack = (AppDialogs.DialogAction) this.third;
                    String email = String.valueOf(binding.etEmail.getText());
                    {
                        // An empty string, or one that does not match Patterns.EMAIL_ADDRESS, puts
                        // an error on the field and leaves the dialog open.
                        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            binding.etEmail.setError(activity.getString(R.string.general_invalid_input));
                        } else {
                            // The email is passed with the same key and category names that
                            // SafeBrowsingClickListener kind 0 removes from the
                            // SafeBrowsingCategory preferences.
                            Analytics.INSTANCE.put(email, "SafeBrowsingUrlFilterEmail", "SafeBrowsingCategory");
                            {
                                Dialog dialog = AppDialogs.currentDialog;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog = AppDialogs.currentDialog;
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                                AppDialogs.currentDialog = null;
                            }
                            if (dialogCallBack != null) {
                                dialogCallBack.onResult();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                SmsGuardRecordFragment fragment = (SmsGuardRecordFragment) this.first;
                {
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    SmsGuardDao.SmsGuardRecord smsGuardRecord = (SmsGuardDao.SmsGuardRecord) this.second;
                    Intrinsics.checkNotNullParameter(smsGuardRecord, "$smsGuardRecord");
                    SmsGuardRecordFragment.RecordAdapter.RecordViewHolder holder = (SmsGuardRecordFragment.RecordAdapter.RecordViewHolder) this.third;
                    Intrinsics.checkNotNullParameter(holder, "$holder");
                    // In selection mode a click only flips the checkbox and the record's
                    // membership in selectedRecords together, then breaks before the expand logic,
                    // so the two stay in step.
                    if (fragment.selectionMode) {
                        if (fragment.selectedRecords.contains(smsGuardRecord)) {
                            holder.binding.checkBox.setChecked(false);
                            fragment.selectedRecords.remove(smsGuardRecord);
                            break;
                        } else {
                            holder.binding.checkBox.setChecked(true);
                            fragment.selectedRecords.add(smsGuardRecord);
                            break;
                        }
                    }
                    // toggles the expanded details of the record
                    if (holder.binding.expandIcon.getRotation() == 0.0f) {
                        holder.binding.expandIcon.setRotation(90.0f);
                        holder.binding.detailsView.setVisibility(View.VISIBLE);
                        break;
                    }
                    holder.binding.expandIcon.setRotation(0.0f);
                    holder.binding.detailsView.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }
}
