/*
 * Checks an activation code typed into the license dialog and passes it to the callback when the
 * device is online and the code has 19 characters; otherwise it shows a toast naming the failure.
 * The binding, activity and callback come from LicenseDialogClickListener, which installs this
 * listener as the dialog's OK button.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.premium.databinding.DialogLicenseActkBinding;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LicenseActivationClickListener implements DialogInterface.OnClickListener {

    public final DialogLicenseActkBinding binding;
    public final Activity activity;
    public final AppDialogs.DialogAction callback;

    public LicenseActivationClickListener(DialogLicenseActkBinding binding, MainPremiumActivity activity, AppDialogs.DialogAction callback) {
        this.binding = binding;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        DialogLicenseActkBinding binding = this.binding;
        Activity activity = this.activity;
        AppDialogs.DialogAction dialogCallBack = this.callback;
        Intrinsics.checkNotNullParameter(binding, "$binding");
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(dialogCallBack, "$dialogCallBack");
        AppCompatEditText view = (AppCompatEditText) binding.etCode;
        // String.valueOf turns a null Editable into the four-character text "null" rather than
        // throwing, so that case fails the length check.
        String s = String.valueOf(view.getText());
        // The network check runs first, so an offline device reports the network problem even when
        // the code is also malformed.
        if (!DeviceUtils.INSTANCE.isNetworkConnected(false)) {
            Toast.makeText(activity, R.string.app_issue_network, Toast.LENGTH_LONG).show();
        } else if (s.length() == 0 || (s.length() != 19)) {
            // activation codes are exactly 19 characters long
            Toast.makeText(activity, R.string.app_license_activation_code_fail, Toast.LENGTH_LONG).show();
        } else {
            dialogCallBack.onResult(s);
        }
    }
}
