/*
 * Handles a click in one of two ways chosen by kind, and casts target and data to different types
 * in each case. Kind 0 opens a conversation for a guarded SMS record's address and falls back to
 * the messaging app if nothing handles that link. Any other kind marks a web-protection record as
 * selected and shows a delete confirmation, whose answer goes to a sync callback bound to the
 * fragment.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.dialog.AppDialogs;
import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.security.database.SmsGuardDao;
import com.ralsavo.sd3prj.security.database.WebProtectionDao;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * 0 selects the SMS branch and every other value selects the web-protection branch, so the
     * expected types of target and data depend on it.
     */
    public final int kind;
    public final Object target;
    public final Object data;

    public ActionClickListener(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind){
            case 0:
                SmsGuardDao.SmsGuardRecord smsGuardRecord = (SmsGuardDao.SmsGuardRecord) this.target;
                SmsGuardRecordFragment smsGuardRecordFragment
                        = (SmsGuardRecordFragment) this.data;

                Intrinsics.checkNotNullParameter(smsGuardRecord, "$smsGuardRecord");
                Intrinsics.checkNotNullParameter(smsGuardRecordFragment, "this$0");
                Intent intent;
                try {
                    intent = new Intent("android.intent.action.VIEW");
                    // Builds an sms: URI from the record's address so a viewer can open a thread
                    // for it; the return skips the fallback.
                    intent.setData(Uri.parse("sms:" + smsGuardRecord.address));
                    smsGuardRecordFragment.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException exception) {
                    // No app handles the sms: link, open the default messaging app instead
                    intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.APP_MESSAGING");
                    smsGuardRecordFragment.startActivity(intent);
                    return;
                }
            default:
                WebProtectionRecordFragment recordFragment = (WebProtectionRecordFragment) this.target;
                WebProtectionDao.WebProtectionRecord record = (WebProtectionDao.WebProtectionRecord) this.data;

                Intrinsics.checkNotNullParameter(recordFragment, "this$0");
                Intrinsics.checkNotNullParameter(record, "$webProtectionRecord");
                // The record is added to selectedRecords before the dialog opens, so the selection
                // already holds it when the dialog's callback runs.
                recordFragment.selectedRecords.add(record);
                AppDialogs.showMessageResDialog(recordFragment.requireActivity(), R.string.general_delete_item, true, new WebProtectionSyncCallback(recordFragment));
                return;
        }
    }
}
