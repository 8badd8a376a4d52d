/*
 * Reacts to the app-lock picture switch. Turning it off records false in analytics. Turning it on
 * records true only if the camera permission is already held; otherwise it shows a rationale
 * dialog that leads to the app settings, or it launches the fragment's permission request.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ralsavo.sd3prj.premium.R;

import util.Analytics;
import app.dialog.AppDialogs;
import kotlin.jvm.internal.Intrinsics;

public final class CameraPermissionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final AppLockSettingsFragment owner;

    public CameraPermissionToggleListener(AppLockSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        AppLockSettingsFragment owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        if (isChecked) {
            if (ContextCompat.checkSelfPermission(owner.requireContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                Analytics.put(Boolean.TRUE, "PrivacyManagerAppLockPicture", "PrivacyManagerCategory");
            } else {
                // When Android reports that a rationale is due, such as after an earlier denial, a
                // dialog explains the need instead of requesting the permission directly.
                if (owner.shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                    FragmentActivity it = owner.requireActivity();

                    String message = owner.getString(
                            R.string.app_permission_request,
                            owner.getString(R.string.app_permission_camera));
                    Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.app_p\u2026g.app_permission_camera))");
                    OpenAppSettingsCallback callback = new OpenAppSettingsCallback(owner);

                    AppDialogs.showMessageDialog(it, message, true, callback);
                    return;
                }
                // No analytics value is written on this path while the permission request is
                // pending.
                owner.permissionLauncher.launch("android.permission.CAMERA");
            }
        } else {
            Analytics.put(Boolean.FALSE, "PrivacyManagerAppLockPicture", "PrivacyManagerCategory");
        }
    }
}
