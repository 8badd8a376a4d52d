/*
 * Forwards a dialog button click to the stored callback, passing the clicked button index as the
 * result. Every kind does the same thing except in how it handles a null callback.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class CallbackClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final AppDialogs.DialogAction callback;

    public CallbackClickListener(AppDialogs.DialogAction callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {

        int kind = this.kind;
        // Kind 1 ignores a null callback. Kind 0 and every other kind pass the callback to
        // Intrinsics.checkNotNullParameter, which throws on null before onResult is reached.
        switch (kind) {
            case 0: {
                AppDialogs.DialogAction dialogCallBack = this.callback;
                Intrinsics.checkNotNullParameter(dialogCallBack, "$dialogCallBack");
                dialogCallBack.onResult(which);
                break;
            }
            case 1: {
                AppDialogs.DialogAction callback = this.callback;
                if (callback != null) {
                    callback.onResult(which);
                }
                break;
            }
            default: {
                AppDialogs.DialogAction dialogCallBack = this.callback;
                Intrinsics.checkNotNullParameter(dialogCallBack, "$dialogCallBack");
                dialogCallBack.onResult(which);
                break;
            }
        }
    }
}
