/*
 * Handles two kinds of activity results for the antivirus settings. Kind 0 reads a
 * multi-permission map. If all were granted but DeviceUtils.isPermissionGranted(1) is still false,
 * it asks for storage access in the way the OS version needs. Any other kind works out whether
 * data scanning can be enabled, records that in analytics and sets the scan preference switch to
 * match.
 */
package app.ui;

import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.preference.TwoStatePreference;

import util.Analytics;
import app.dialog.DeviceUtils;
import logger.Logger;
import java.util.Iterator;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionResultCallback<O> implements ActivityResultCallback<O> {
    public final int kind;
    public final AntivirusSettingsFragment owner;

    public PermissionResultCallback(AntivirusSettingsFragment fragment, int kind) {
        this.kind = kind;
        this.owner = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0: {
                AntivirusSettingsFragment owner = this.owner;
                Map<String, Boolean> it = (Map<String, Boolean>) result;

                Intrinsics.checkNotNullParameter(owner, "this$0");
                Logger.log("onActivityResult() = " + it);
                Intrinsics.checkNotNullExpressionValue(it, "it");
                Iterator<Map.Entry<String, Boolean>> iterator = it.entrySet().iterator();
                // An empty map leaves allGranted true, so the outcome then depends only on the
                // DeviceUtils check.
                boolean allGranted = true;
                while (iterator.hasNext()) {
                    Object value = ((Map.Entry) iterator.next()).getValue();
                    Intrinsics.checkNotNullExpressionValue(value, "value");
                    allGranted = allGranted && ((Boolean) value).booleanValue();
                }
                if (allGranted && !DeviceUtils.isPermissionGranted(1)) {
                    // Below Android 11 (API 30, R), storage access is requested directly; from R
                    // on, the all-files access settings screen is opened instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        owner.requestStorageAccess(1);
                        return;
                    } else {
                        owner.openManageAllFilesSettings();
                        return;
                    }
                }
                return;
            }
            default: {
                AntivirusSettingsFragment owner = this.owner;
                ActivityResult it = (ActivityResult) result;

                Intrinsics.checkNotNullParameter(owner, "this$0");
                Logger.log("onActivityResult() = " + it);
                boolean enabled = true;
                // enabled stays true only if both checks pass; for example, required permissions
                // held but a false DeviceUtils check gives false.
                if (!owner.hasRequiredPermissions() || !DeviceUtils.isPermissionGranted(1)) {
                    enabled = false;
                }
                Analytics.put(enabled, "AntivirusScanData", "AntivirusCategory");
                TwoStatePreference scanPreference = owner.getDataPreference();
                // Fails here if the fragment has no data preference, after analytics has already
                // been written.
                Intrinsics.checkNotNull(scanPreference);
                scanPreference.setChecked(enabled);
                return;
            }
        }
    }
}
