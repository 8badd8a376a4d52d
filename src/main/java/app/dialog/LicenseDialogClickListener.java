/*
 * Replaces any dialog on screen with a license activation dialog that cannot be cancelled. It
 * dismisses and clears AppDialogs.currentDialog, inflates and binds the activation layout, sets up
 * the code field, and makes LicenseActivationClickListener the OK button so the entered code
 * reaches the same callback. The new dialog is stored back into AppDialogs.currentDialog so the
 * shared dismiss paths can close it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.premium.databinding.DialogLicenseActkBinding;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LicenseDialogClickListener implements DialogInterface.OnClickListener {

    public final MainPremiumActivity activity;
    public final AppDialogs.DialogAction callback;

    public LicenseDialogClickListener(MainPremiumActivity activity, AppDialogs.DialogAction callback) {
        this.activity = activity;
        this.callback = callback;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainPremiumActivity activity = this.activity;
        AppDialogs.DialogAction dialogCallBack = this.callback;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(dialogCallBack, "$dialogCallBack");

        // The current dialog is closed before the new one is built; because currentDialog is
        // overwritten at the end, skipping this would leave the old dialog open with no shared
        // reference to close it.
        Dialog  dialog = AppDialogs.currentDialog;
        if ((dialog != null && dialog.isShowing())) {
            dialog = AppDialogs.currentDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        AppDialogs.currentDialog = null;

        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId = R.layout.dialog_license_actk;
        View root = inflater.inflate(layoutId, null, false);
        int codeId = R.id.et_code;
        // A layout without the et_code child throws a NullPointerException naming the missing
        // resource, before the binding is created.
        TextView codeField = (AppCompatEditText) ViewBindings.findChildViewById(root, codeId);
        boolean hasCodeField = codeField != null;
        if (!hasCodeField) {
            String res = root.getResources().getResourceName(codeId);
            throw new NullPointerException("Missing required view with ID: ".concat(res));
        }
        ConstraintLayout view = (ConstraintLayout) root;
        DialogLicenseActkBinding binding = DialogLicenseActkBinding.bind(view);

        // The numeric input type flags are set directly on the code field, and
        // LicenseKeyTextWatcher then sees every edit the user makes.
        int inputType = 528529;
        codeField.setInputType(inputType);
        codeField.addTextChangedListener(new LicenseKeyTextWatcher());

        boolean cancelable = false;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(view);
        builder.setPositiveButton(R.string.general_ok, new LicenseActivationClickListener(binding, activity, dialogCallBack));
        // Cancel has a null listener, so it only closes the dialog; with setCancelable(false),
        // back presses and touches outside do not close it.
        builder.setNegativeButton(R.string.general_cancel, null);
        builder.setCancelable(cancelable);
        Dialog dialog1 = builder.create();
        AppDialogs.currentDialog = dialog1;
        dialog1.show();
    }
}
