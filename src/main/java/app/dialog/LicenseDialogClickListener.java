package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.security.view.LicenseCodeCallback;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import app.binding.LicenseBinding;
import kotlin.jvm.internal.Intrinsics;

/**
 * Swaps the current dialog for the license-code entry dialog. The code itself is checked on OK by
 * LicenseActivationClickListener.
 */
public final class LicenseDialogClickListener implements DialogInterface.OnClickListener {

    public final MainPremiumActivity activity;
    public final AppDialogs.DialogAction callback;

    public LicenseDialogClickListener(MainPremiumActivity activity, LicenseCodeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainPremiumActivity activity = this.activity;
        AppDialogs.DialogAction dialogCallBack = this.callback;
        Intrinsics.e(activity, "$activity");
        Intrinsics.e(dialogCallBack, "$dialogCallBack");

        // The old dialog is dismissed and cleared first, so that AppDialogs.currentDialog
        // afterwards refers only to the new dialog.
        Dialog  dialog = AppDialogs.currentDialog;
        if ((dialog != null && dialog.isShowing())) {
            dialog = AppDialogs.currentDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        AppDialogs.currentDialog = null;

        LayoutInflater bindingHelper = LayoutInflater.from(activity);
        int variationI = R.layout.dialog_license_actk;
        View root = bindingHelper.inflate(variationI, null, false);
        int variationJ = R.id.et_code;
        // A layout without et_code fails at once with the resource name, rather than with a later
        // null access.
        TextView variation = (AppCompatEditText) ViewBindings.findChildViewById(root, variationJ);
        boolean hasVariation = variation != null;
        if (!hasVariation) {
            String res = root.getResources().getResourceName(variationJ);
            throw new NullPointerException("Missing required view with ID: ".concat(res));
        }
        ConstraintLayout view = (ConstraintLayout) root;
        LicenseBinding binding = new LicenseBinding(1, view, variation);

        int licCode = 528528;
        variation.setInputType(licCode);
        variation.addTextChangedListener(new LicenseKeyTextWatcher());

        boolean cancelable = false;
        j6.b_2 builder = new j6.b_2(activity);
        builder.a.r = view;
        // OK passes the entered code on for validation. Cancel has no listener of its own.
        builder.h(R.string.general_ok, new LicenseActivationClickListener(binding, activity, dialogCallBack));
        builder.e(R.string.general_cancel, null);
        builder.a.m = cancelable;
        Dialog dialog1 = builder.a();
        // The dialog is stored before show() so other listeners can close it through
        // AppDialogs.currentDialog.
        AppDialogs.currentDialog = dialog1;
        dialog1.show();
    }
}
