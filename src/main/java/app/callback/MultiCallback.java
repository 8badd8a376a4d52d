/*
 * Sends the results of activity-result launchers and of a Play Core update task to screens of the
 * app. The integer type fixed at construction picks which screen method runs, and it also fixes
 * what class the target must be.
 */
package app.callback;

import android.app.Dialog;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleKt;
import androidx.preference.TwoStatePreference;

import app.dialog.AppDialogs;
import app.dialog.DeviceUtils;
import app.license.License;
import app.ui.AntivirusSettingsFragment;
import app.ui.MalwareScanCallback;
import app.ui.SettingsFragment;
import app.ui.SmsGuardMainFragment;
import app.ui.UrlFilterFragment;
import app.ui.WebProtectionFragment;
import app.ui.WifiAnalysisMainFragment;
import logger.Logger;
import util.Analytics;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.ralsavo.sd3prj.security.view.FirstActivity;

/**
 * Shared implementation of several single-method callbacks; {@code type} selects
 * which callback an instance stands for and {@code target} is the object it acts on.
 */
public final class MultiCallback<T> implements ActivityResultCallback<T>, OnSuccessListener<T> {
   /**
    * onSuccess acts only on 13. onActivityResult handles 11, 12, 14, 15 and 16, and sends any
    * other value to its default branch.
    */
   public final int type;
   /**
    * Must be the class that the type's branch casts to, or a ClassCastException is thrown when the
    * callback fires.
    */
   public final Object target;

   public MultiCallback(int type, Object target) {
      this.type = type;
      this.target = target;
   }

   /**
    * Type 13: Play Core's update info goes to FirstActivity's version check.
    */
   @Override
   public final void onSuccess(T result) {
      // For any type other than 13, the method returns without doing anything.
      switch (this.type) {
         case 13:
            FirstActivity.handleVersionCheck((FirstActivity) this.target, (AppUpdateInfo) result);
            return;
      }
   }

   @Override
   public final void onActivityResult(T result) {
      switch (this.type) {
         case 11: {
            SettingsFragment fragment = (SettingsFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            // -1 is Activity.RESULT_OK. Only then does the license check start, and it runs
            // MalwareScanCallback in the coroutine scope of the fragment's lifecycle.
            if (activityResult.getResultCode() == -1) {
               Lifecycle lifecycle = fragment.getLifecycle();
               License.Companion.checkLicenseAndExecute(LifecycleKt.getCoroutineScope(lifecycle), License.ServiceType.MOBILE_MALWARE_SCAN, new MalwareScanCallback(fragment), null);
            }
            return;
         }
         case 12: {
            AntivirusSettingsFragment fragment = (AntivirusSettingsFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            // The activity result is only logged here. If hasStoragePermission(1) returns false,
            // devices below API level R get requestStorageAccess(1), and R or later get the
            // manage-all-files settings screen. Otherwise the data preference switch is checked.
            if (fragment.hasStoragePermissions()) {
               if (!DeviceUtils.INSTANCE.hasStoragePermission(1)) {
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                     fragment.requestStorageAccess(1);
                  } else {
                     fragment.openManageAllFilesSettings();
                  }
               } else {
                  TwoStatePreference permissionSwitch = fragment.getDataPreference();
                  permissionSwitch.setChecked(true);
               }
            }
            return;
         }
         case 14: {
            SmsGuardMainFragment fragment = (SmsGuardMainFragment) this.target;
            // The result is only logged.
            Logger.log("onActivityResult() = " + result);
            // The dialog is dismissed only if it exists and is showing. The static field is read
            // again and null-checked before dismiss. It is then cleared in every case.
            Dialog dialog = AppDialogs.currentDialog;
            if (dialog != null && dialog.isShowing()) {
               Dialog shownDialog = AppDialogs.currentDialog;
               if (shownDialog != null) {
                  shownDialog.dismiss();
               }
            }
            AppDialogs.currentDialog = null;
            // Calls the fragment's onResume directly, not through the lifecycle.
            fragment.onResume();
            return;
         }
         case 15: {
            UrlFilterFragment fragment = (UrlFilterFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            // The result code is ignored. The fragment's own method does the accessibility check
            // and decides what to open.
            fragment.checkAccessibilityAndOpen();
            return;
         }
         case 16: {
            WebProtectionFragment fragment = (WebProtectionFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            // The box is checked and stored only once the accessibility service is on, and the
            // box may still be null.
            if (DeviceUtils.INSTANCE.isAccessibilityServiceEnabled()) {
               TwoStatePreference protectionSwitch = fragment.getMaliciousPreference();
               if (protectionSwitch != null) {
                  protectionSwitch.setChecked(true);
               }
               // The analytics value is stored only on this path, so nothing is recorded while the
               // service is still off.
               Analytics.INSTANCE.put(Boolean.TRUE, "SafeBrowsingWebProtectionCategoryMalicious", "SafeBrowsingCategory");
            }
            return;
         }
         // Reached for every type not listed above. The target is cast to
         // WifiAnalysisMainFragment, and analysis starts whatever the result code is.
         default: {
            WifiAnalysisMainFragment fragment = (WifiAnalysisMainFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            fragment.startAnalysis();
            return;
         }
      }
   }
}
