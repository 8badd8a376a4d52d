/*
 * Confirms the password dialog in one of two modes. In check mode it compares the entered password
 * with the one read from encrypted storage under SPData; on a match it closes the shared current
 * dialog and runs the callback. In setup mode it validates the new password, requires the
 * confirmation to match, writes the password encrypted under the same key, records the setting,
 * and then closes the dialog the same way. A failure puts an error on the relevant field and
 * leaves the dialog open.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;


import com.ralsavo.sd3prj.premium.R;
import com.ralsavo.sd3prj.premium.databinding.DialogPasswordBinding;

import java.util.regex.Pattern;

import util.Analytics;
import kotlin.jvm.internal.Intrinsics;

public final class PasswordClickListener  implements View.OnClickListener {

    public final DialogPasswordBinding binding;
    public final boolean isSetup;
    public final Activity activity;
    public final AppDialogs.DialogAction callback;

    public PasswordClickListener(DialogPasswordBinding binding, boolean isSetup, Activity activity, AppDialogs.DialogAction callback) {
        this.binding = binding;
        this.isSetup = isSetup;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        boolean isSetup = this.isSetup;
        Context activity = this.activity;
        AppDialogs.DialogAction callback = this.callback;
        Intrinsics.checkNotNullParameter(binding, "$binding");
        Intrinsics.checkNotNullParameter(activity, "$activity");


        boolean isEmpty;
        String password = String.valueOf(binding.passwordInput.getText());
        String expected;
        if (!isSetup) {
            expected = DeviceUtils.INSTANCE.readEncryptedString("SPData");
            // The empty check runs before the comparison, so blank input is always rejected with
            // the incorrect-password error.
            isEmpty = password.length() == 0;
            if (!isEmpty && Intrinsics.areEqual(password, expected)) {
                Dialog dialog = AppDialogs.currentDialog;
                if (dialog != null && dialog.isShowing()) {
                    dialog = AppDialogs.currentDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                AppDialogs.currentDialog = null;
                if (callback != null) {
                    callback.onResult();
                }
            } else {
                binding.passwordInput.setError(activity.getString(R.string.app_security_password_incorrect));
            }
        } else {
            expected = String.valueOf(binding.confirmInput.getText());
            isEmpty = password.length() == 0;
            if (isEmpty) {
                binding.passwordInput.setError(activity.getString(R.string.app_security_password_empty));
            } else if (!Pattern.compile("^[a-zA-Z0-9]+$").matcher(password).matches() || password.length() < 8) {
                binding.passwordInput.setError(activity.getString(R.string.app_security_password_invalid));
            } else {
                // The confirmation is compared only after the password itself is valid, so the
                // mismatch error on the confirm field never hides a format error.
                if (!Intrinsics.areEqual(password, expected)) {
                    binding.confirmInput.setError(activity.getString(R.string.app_security_password_different));
                } else {
                    String settingKey = "SPData";
                    String settingPref = "GeneralSPSet";
                    String settingCategory = "GeneralCategory";
                    // The password is written before the callback runs, and the Boolean TRUE
                    // records that a password has been set.
                    DeviceUtils.INSTANCE.writeEncryptedString(settingKey, password);
                    Analytics.INSTANCE.put(Boolean.TRUE, settingPref, settingCategory);
                    Toast.makeText(activity, R.string.app_security_password_saved, Toast.LENGTH_LONG).show();
                    Dialog dialog = AppDialogs.currentDialog;
                    if (dialog != null && dialog.isShowing()) {
                        dialog = AppDialogs.currentDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    AppDialogs.currentDialog = null;
                    if (callback != null) {
                        callback.onResult();
                    }
                }
            }
        }
    }
}
