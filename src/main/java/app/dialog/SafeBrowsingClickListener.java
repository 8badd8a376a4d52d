/*
 * Handles dialog button clicks with a shared callback, and kind chooses the action. Kind 0 removes
 * the saved SafeBrowsingUrlFilterEmail entry from the app's SafeBrowsingCategory preferences, then
 * calls the callback with no arguments. The other kinds pass the clicked button index to the
 * callback.
 */
package app.dialog;

import android.content.DialogInterface;

import com.ralsavo.sd3prj.security.LCApplication;

import kotlin.jvm.internal.Intrinsics;

public final class SafeBrowsingClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final AppDialogs.DialogAction callback;

    public SafeBrowsingClickListener(AppDialogs.DialogAction callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        int kind = this.kind;
        switch (kind) {
            case 0: {
                AppDialogs.DialogAction callback = this.callback;
                {
                    // Mode 0 is Context.MODE_PRIVATE. apply() writes to disk asynchronously, so
                    // the callback may run before the removal is saved, although in-memory reads
                    // already see it.
                    LCApplication.Companion.getInstance().getSharedPreferences("SafeBrowsingCategory", 0).edit().remove("SafeBrowsingUrlFilterEmail").apply();
                }
                if (callback != null) {
                    callback.onResult();
                }
                break;
            }
            case 1: {
                AppDialogs.DialogAction callback = this.callback;
                // Kinds 0 and 1 skip a null callback. Kind 2 and the default pass it to
                // Intrinsics.checkNotNullParameter first.
                if (callback != null) {
                    callback.onResult(i);
                }
                break;
            }
            // Kind 2 and any higher kind behave the same.
            case 2: {
                AppDialogs.DialogAction dialogCallBack = this.callback;
                Intrinsics.checkNotNullParameter(dialogCallBack, "$dialogCallBack");
                dialogCallBack.onResult(i);
                break;
            }
            default: {
                AppDialogs.DialogAction dialogCallBack = this.callback;
                Intrinsics.checkNotNullParameter(dialogCallBack, "$dialogCallBack");
                dialogCallBack.onResult(i);
                break;
            }
        }
    }

}
