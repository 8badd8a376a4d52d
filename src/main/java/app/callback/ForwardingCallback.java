/*
 * Acts as one adapter for several screens: an activity-result callback, a LiveData observer and a
 * tab configuration strategy. The constructor stores an int kind and a target, and
 * onActivityResult switches on kind to cast target to the matching activity or fragment and the
 * result to the type that launcher delivers. onChanged and onConfigureTab ignore kind and always
 * cast target to MainPremiumActivity and StorageTabsFragment respectively. The creator must pair
 * each kind with the right target and result type, or the casts throw ClassCastException when the
 * callback fires.
 */
package app.callback;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.Observer;
import androidx.preference.TwoStatePreference;

import app.ui.WebProtectionFragment;
import app.ui.WifiAnalysisMainFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ralsavo.sd3prj.security.LCApplication;
import com.ralsavo.sd3prj.security.service.LCVpnService;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import java.util.Iterator;
import java.util.Map;

import app.ui.AppLockMainFragment;
import app.ui.AppLockSettingsFragment;
import app.ui.ContactsMainFragment;
import app.ui.FileEncryptionFragment;
import app.ui.MainFetActivity;
import app.ui.MainFetLaunchProgressCoroutine;
import app.ui.SmsGuardMainFragment;
import app.ui.StorageTabsFragment;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import logger.Logger;
import util.Analytics;

/**
 * T stays generic because the delivered results differ by kind: a Boolean, an ActivityResult, a
 * Map of permission flags or a String SKU.
 */
public final class ForwardingCallback<T> implements ActivityResultCallback<T>, TabLayoutMediator.TabConfigurationStrategy, Observer<T> {
    // Selects which callback body runs for the shared interface methods.
    public final int kind;
    /**
     * The screen that owns the launcher or observer; each branch casts it, and a null target fails
     * the checkNotNullParameter call in that branch.
     */
    public final Object target;

    /**
     * Nothing is validated here, so a kind paired with the wrong target only fails later, inside
     * the callback.
     */
    public ForwardingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(T result) {
        MainPremiumActivity activity = (MainPremiumActivity) this.target;
        String sku = (String) result;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Logger.log("Viewing subscriptions on the Play Store");
        String value = "https://play.google.com/store/account/subscriptions";
        // With sku "gold" the URL becomes the subscriptions page plus "?sku=gold&package=" and the
        // app's package name; a null or empty SKU opens the plain subscriptions page. The SKU is
        // appended without URL-encoding.
        if (!(sku == null || sku.length() == 0)) {
            value = value + "?sku=" + sku + "&package=" + activity.getPackageName();
        }
        // ACTION_VIEW on an https URI lets the system pick a handler; startActivity throws
        // ActivityNotFoundException if no app can open it.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(value));
        activity.startActivity(intent);
    }

    @Override
    public final void onActivityResult(T result) {
        int kind = this.kind;
        // Only kinds 7 and 10 read this flag.
        boolean permissionGranted = false;
        // Every kind not listed below, not just one value, falls through to the Wi-Fi permission
        // branch in default.
        switch (kind) {
            case 9:
                AppLockMainFragment appLockFragment = (AppLockMainFragment) this.target;
                ActivityResult appLockResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(appLockFragment, "this$0");
                Logger.log("onActivityResult() = " + appLockResult);
                // The result code is ignored; the fragment simply re-runs its permission request
                // flow, which re-checks the current state.
                appLockFragment.requestRequiredPermissions();
                return;
            // Kind 7 is the camera permission's result (a Boolean), kind 10 the settings screen's
            // (an ActivityResult); both check the permission itself.
            case 7:
            case 10:
                AppLockSettingsFragment settingsFragment = (AppLockSettingsFragment) this.target;
                Intrinsics.checkNotNullParameter(settingsFragment, "this$0");
                Logger.log("onActivityResult() = " + result);
                // Asking the system directly lets the Boolean result of kind 7 and the
                // ActivityResult of kind 10 share one path without reading either result.
                if (ContextCompat.checkSelfPermission(settingsFragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    Analytics.INSTANCE.put(Boolean.TRUE, "PrivacyManagerAppLockPicture", "PrivacyManagerCategory");
                } else {
                    // On denial the picture switch is turned back off so the setting never shows
                    // enabled without camera access; checkNotNull throws if the fragment's view
                    // binding is already gone.
                    Intrinsics.checkNotNull(settingsFragment.getBinding());
                    settingsFragment.getBinding().scPicture.setChecked(false);
                }
                return;
            case 11:
                ContactsMainFragment contactsFragment = (ContactsMainFragment) this.target;
                ActivityResult contactsResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(contactsFragment, "this$0");
                Logger.log("onActivityResult() = " + contactsResult);
                contactsFragment.checkPermission();
                return;
            case 13:
                FileEncryptionFragment encryptionFragment = (FileEncryptionFragment) this.target;
                ActivityResult encryptionResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(encryptionFragment, "this$0");
                Logger.log("onActivityResult() = " + encryptionResult);
                // The read and write grants are persisted, so the chosen document
                // stays reachable after restarts.
                if (encryptionResult.getResultCode() == Activity.RESULT_OK) {
                    // Both the returned Intent and its data URI must be non-null before a grant is
                    // taken; a missing URI skips the grant silently.
                    if ((encryptionResult.getData() != null ? encryptionResult.getData().getData() : null) != null) {
                        Intent intent = encryptionResult.getData();
                        Intrinsics.checkNotNull(intent);
                        Uri data = intent.getData();
                        Intrinsics.checkNotNull(data);
                        LCApplication.Companion.getInstance().getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                // This runs whether the picker succeeded or was cancelled, so the storage
                // permission flow always continues.
                encryptionFragment.requestStoragePermission();
                return;
            case 14:
                MainFetActivity mainFetActivity = (MainFetActivity) this.target;
                ActivityResult fetResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(mainFetActivity, "this$0");
                Logger.log("onActivityResult() = " + fetResult);
                LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(mainFetActivity);
                // The coroutine is bound to the activity's lifecycle scope, so it is cancelled if
                // the activity is destroyed; the result itself is only logged.
                BuildersKt.launch(lifecycleScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new MainFetLaunchProgressCoroutine(mainFetActivity, null));
                return;
            case 16:
                SmsGuardMainFragment smsGuardFragment = (SmsGuardMainFragment) this.target;
                ActivityResult smsGuardResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(smsGuardFragment, "this$0");
                Logger.log("onActivityResult() = " + smsGuardResult);
                // Kind 16 also ignores the result code and leaves it to the fragment to decide
                // whether accessibility still needs enabling.
                smsGuardFragment.enableAccessibilityIfNeeded();
                return;
            case 17:
                WebProtectionFragment vpnFragment = (WebProtectionFragment) this.target;
                ActivityResult vpnResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(vpnFragment, "this$0");
                Logger.log("onActivityResult() = " + vpnResult);
                if (vpnResult.getResultCode() == Activity.RESULT_OK) {
                    LCVpnService.VpnCommand vpnCommand = LCVpnService.VpnCommand.START;
                    Context startContext = vpnFragment.requireContext();
                    Intent intent2 = new Intent(startContext, LCVpnService.class);
                    // The service reads its action from "Command" and the trigger source from
                    // "Reason"; these keys must match what it expects.
                    intent2.putExtra("Command", vpnCommand);
                    intent2.putExtra("Reason", "UI");
                    // From Android O a service started in the background must use
                    // startForegroundService and then promote itself to the foreground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startContext.startForegroundService(intent2);
                    } else {
                        startContext.startService(intent2);
                    }
                    // The pending-request flag is cleared only on RESULT_OK; a refused VPN consent
                    // leaves it set.
                    vpnFragment.setVpnRequested(false);
                } else {
                    // On refusal the toggle is switched back off and stored as off.
                    TwoStatePreference twoStatePreference = vpnFragment.getVpnPreference();
                    if (twoStatePreference != null) {
                        twoStatePreference.setChecked(false);
                    }
                    Analytics.INSTANCE.put(Boolean.FALSE, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory");
                }
                return;
            default:
                WifiAnalysisMainFragment wifiAnalysisMainFragment = (WifiAnalysisMainFragment) this.target;
                // The default branch expects a map from permission name to whether it was granted,
                // as the multiple-permissions contract delivers.
                Map<String, Boolean> map = (Map) result;
                Intrinsics.checkNotNullParameter(wifiAnalysisMainFragment, "this$0");
                Logger.log("onActivityResult() = " + map);
                Intrinsics.checkNotNullExpressionValue(map, "it");
                Iterator it = map.entrySet().iterator();
                // Starting at true means an empty map counts as fully granted; for {A=true,
                // B=false} the &= folds to false. Every entry is visited with no early exit.
                boolean allGranted = true;
                while (it.hasNext()) {
                    Boolean value = (Boolean) ((Map.Entry) it.next()).getValue();
                    Intrinsics.checkNotNullExpressionValue(value, "value");
                    // A null value fails checkNotNullExpressionValue before the fold, so each
                    // entry must carry a Boolean.
                    allGranted &= value.booleanValue();
                }
                // When any permission is denied nothing further happens, with no message or retry.
                if (allGranted) {
                    wifiAnalysisMainFragment.startAnalysis();
                    return;
                }
                return;
        }
    }

    /**
     * Kind 12 names StorageTabsFragment's tabs from its tabTitles, by position.
     */
    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        // position indexes tabTitles directly, so the list must hold at least as many titles as
        // the mediator creates tabs, or get throws.
        StorageTabsFragment storageTabsFragment = (StorageTabsFragment) this.target;
        tab.setText(storageTabsFragment.getTabTitles().get(position));
    }
}
