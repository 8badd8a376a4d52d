package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import app.binding.LicenseBinding;
import kotlin.jvm.internal.Intrinsics;

public final class LicenseActivationClickListener implements DialogInterface.OnClickListener {

    public final LicenseBinding binding;
    public final Activity activity;
    public final AppDialogs.DialogAction callback;

    public LicenseActivationClickListener(LicenseBinding binding, MainPremiumActivity activity, AppDialogs.DialogAction callback) {
        this.binding = binding;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        LicenseBinding binding = this.binding;
        Activity activity = this.activity;
        AppDialogs.DialogAction dialogCallBack = this.callback;
        Intrinsics.e(binding, "$binding");
        Intrinsics.e(activity, "$activity");
        Intrinsics.e(dialogCallBack, "$dialogCallBack");
        AppCompatEditText view = (AppCompatEditText) binding.editText;
        // String.valueOf turns the field text into a String before the length checks run.
        String s = String.valueOf(view.getText());
        if (!SecurityUtils.isNetworkConnected(false)) {
            Toast.makeText(activity, R.string.app_issue_network, Toast.LENGTH_LONG).show();
        } else if (s.length() == 0 || (s.length() != 19)) {
            // activation codes are exactly 19 characters long
            Toast.makeText(activity, R.string.app_license_activation_code_fail, Toast.LENGTH_LONG).show();
        } else {
            dialogCallBack.onResult(s);
        }
    }
}
