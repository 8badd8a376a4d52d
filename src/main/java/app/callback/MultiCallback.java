package app.callback;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.preference.TwoStatePreference;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.common.Analytics;
import app.common.VersionInfo;
import app.dialog.AppDialogs;
import app.dialog.DeviceUtils;
import app.log.Logger;
import app.scan.ScanManager;
import app.ui.AntivirusSettingsFragment;
import app.ui.MalwareScanCallback;
import app.ui.SettingsFragment;
import app.ui.SmsGuardMainFragment;
import app.ui.UrlFilterFragment;
import app.ui.WebProtectionFragment;
import app.ui.WifiAnalysisMainFragment;

import com.ralsavo.sd3prj.security.view.FirstActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;

/**
 * Shared implementation of several single-method callbacks; {@code type} selects
 * which callback an instance stands for and {@code target} is the object it acts on.
 */
public final class MultiCallback implements f0_2.e_2.a_2, CallbackToFutureAdapter.Resolver, s0.a_2, m.a_2, h1.d, ActivityResultCallback, j7.b_2,
        q4.p_2.a_2, y7.a_2, d9.a_2.a_3, v5.a_2, a9.i_2, v5.f_2, v5.d {
   /**
    * Each method switches on type, and any value it does not list falls to its default branch. A
    * type meant for another method therefore casts target to the default branch's class and throws
    * ClassCastException.
    */
   public final int type;
   public final Object target;

   public MultiCallback(int type, Object target) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void a(Object result) {
      // Only type 13 is handled specially; every other type treats target as FirebaseMessaging and
      // result as the subscriber.
      switch (this.type) {
         case 13:
            FirstActivity.handleVersionCheck((FirstActivity) this.target, (VersionInfo) result);
            return;
         default: {
            FirebaseMessaging messaging = (FirebaseMessaging) this.target;
            k9.e0_2 subscriber = (k9.e0_2) result;
            FirebaseMessaging.a_2 autoInit = messaging.g;
            boolean autoInitEnabled;
            // An explicit stored setting in c wins; the config flag is read only when c is null.
            synchronized (autoInit) {
               autoInit.a();
               Boolean enabled = autoInit.c;
               if (enabled != null) {
                  autoInitEnabled = enabled;
               } else {
                  p7.e_2 app = autoInit.this$0.a;
                  app.a();
                  i9.a_2 config = app.g.get();
                  // The config lock is taken while the autoInit lock is held, so the order is
                  // autoInit, then config.
                  synchronized (config) {
                     autoInitEnabled = config.b;
                  }
               }
            }
            // Sync starts only when auto-init is enabled, h.a() is non-null and the subscriber's g
            // flag is false. This avoids a second start while one is running.
            if (autoInitEnabled && subscriber.h.a() != null) {
               boolean syncRunning;
               synchronized (subscriber) {
                  syncRunning = subscriber.g;
               }
               if (!syncRunning) {
                  subscriber.f(0L);
               }
            }
            return;
         }
      }
   }

   @Override
   public final Object apply(Object input) {
      switch (this.type) {
         case 6: {
            Context context = (Context) this.target;
            v.w_2 cameraX = (v.w_2) input;
            // f is a single shared provider, so setting e here changes it for every holder of that
            // instance.
            androidx.camera.lifecycle.c_2 provider = androidx.camera.lifecycle.c_2.f;
            provider.e = cameraX;
            x.d.a(context);
            return provider;
         }
         case 9: {
            String sql = (String) this.target;
            ((SupportSQLiteDatabase) input).execSQL(sql);
            return null;
         }
         case 20: {
            q4.p_2 store = (q4.p_2) this.target;
            Cursor cursor = (Cursor) input;
            // Visits every row, so an empty cursor records nothing. Column 0 is read as an int and
            // column 1 as a string, and each row is recorded as MAX_RETRIES_REACHED.
            while (cursor.moveToNext()) {
               int count = cursor.getInt(0);
               String source = cursor.getString(1);
               store.d(count, m4.c_2.a_2.MAX_RETRIES_REACHED, source);
            }
            return null;
         }
         default: {
            v8.r0_2 persistence = (v8.r0_2) this.target;
            Cursor cursor = (Cursor) input;
            // Reads only the current row with no moveToNext, so the caller must have positioned
            // the cursor.
            return persistence.j(cursor.getInt(0), cursor.getBlob(1));
         }
      }
   }

   @Override
   public final String attachCompleter(CallbackToFutureAdapter.Completer completer) {
      // The returned string only labels the future for debugging.
      switch (this.type) {
         case 1:
            ((f0_2.f_2) this.target).a.j.a(completer, true);
            return "TorchOn";
         // Types 3 to 5 store the completer while holding the target's own lock object, so code
         // that reads it under that lock sees it.
         case 3: {
            v.b0_2 pipeline = (v.b0_2) this.target;
            synchronized (pipeline.h) {
               pipeline.k = completer;
               return "CaptureProcessorPipeline-close";
            }
         }
         case 4: {
            v.x0_2 imageReader = (v.x0_2) this.target;
            synchronized (imageReader.a) {
               imageReader.k = completer;
               return "ProcessingImageReader-close";
            }
         }
         case 5: {
            a0.l_2 processor = (a0.l_2) this.target;
            synchronized (processor.b) {
               processor.i = completer;
               return "YuvToJpegProcessor-close";
            }
         }
         default:
            ((androidx.camera.view.e_2) this.target).k.set(completer);
            return "textureViewImpl_waitForNextFrame";
      }
   }

   @Override
   public final void onActivityResult(Object result) {
      switch (this.type) {
         case 11: {
            AntivirusSettingsFragment fragment = (AntivirusSettingsFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            // -1 is Activity.RESULT_OK; any other code starts no scan.
            if (activityResult.getResultCode() == -1) {
               Lifecycle lifecycle = fragment.getLifecycle();
               ScanManager.Companion.startScan(a8.h_2.p(lifecycle), ScanManager.ScanType.MOBILE_MALWARE_SCAN, new MalwareScanCallback(fragment), null);
            }
            return;
         }
         case 12: {
            SettingsFragment fragment = (SettingsFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            if (fragment.shouldHandlePermissionResult()) {
               // If permission 1 is still missing, API levels below 30 request it again and later
               // ones open the settings screen instead. If it is granted, the switch is turned on.
               if (!DeviceUtils.isPermissionGranted(1)) {
                  if (Build.VERSION.SDK_INT < 30) {
                     fragment.requestPermission(1);
                  } else {
                     fragment.openPermissionSettings();
                  }
               } else {
                  TwoStatePreference permissionSwitch = fragment.permissionSwitch;
                  permissionSwitch.H(true);
               }
            }
            return;
         }
         case 14: {
            SmsGuardMainFragment fragment = (SmsGuardMainFragment) this.target;
            // Here the result is a Boolean rather than an ActivityResult, and it is only logged.
            Boolean granted = (Boolean) result;
            Logger.log("onActivityResult() = " + granted);
            Dialog dialog = AppDialogs.currentDialog;
            if (dialog != null && dialog.isShowing()) {
               Dialog shownDialog = AppDialogs.currentDialog;
               if (shownDialog != null) {
                  shownDialog.dismiss();
               }
            }
            // Cleared even when no dialog was showing, so no stale dialog reference remains.
            AppDialogs.currentDialog = null;
            fragment.refreshState();
            return;
         }
         case 15: {
            UrlFilterFragment fragment = (UrlFilterFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            fragment.refreshState();
            return;
         }
         case 16: {
            WebProtectionFragment fragment = (WebProtectionFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            // The switch is set and analytics recorded only while protection is available, and the
            // switch may still be null.
            if (!DeviceUtils.isProtectionUnavailable()) {
               TwoStatePreference protectionSwitch = fragment.protectionSwitch;
               if (protectionSwitch != null) {
                  protectionSwitch.H(true);
               }
               Analytics.record(Boolean.TRUE, "SafeBrowsingWebProtectionCategoryMalicious", "SafeBrowsingCategory");
            }
            return;
         }
         default: {
            WifiAnalysisMainFragment fragment = (WifiAnalysisMainFragment) this.target;
            ActivityResult activityResult = (ActivityResult) result;
            Logger.log("onActivityResult() = " + activityResult);
            fragment.refreshState();
            return;
         }
      }
   }

   @Override
   public final void d(v5.i_2 task) {
      k9.i0_2.a_2 request = (k9.i0_2.a_2) this.target;
      request.b.d(null);
   }

   /**
    * Returns true only when g returns null for the built payload; returns false if the permission
    * request throws.
    */
   public final boolean e(h1.e_2 contentInfo, int flags, Bundle opts) {
      View view = (View) this.target;
      // Bit 1 asks for a read permission on the content URI before it is passed on.
      if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
         try {
            contentInfo.a.d();
         } catch (Exception e) {
            Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
            return false;
         }

         InputContentInfo info = (InputContentInfo) contentInfo.a.b();
         // Copies opts instead of changing the caller's Bundle. When bit 1 is not set, opts stays
         // as passed and may be null.
         if (opts == null) {
            opts = new Bundle();
         } else {
            opts = new Bundle(opts);
         }

         opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
      }

      ClipData data = new ClipData(contentInfo.a.a(), new ClipData.Item(contentInfo.a.c()));
      e1.c_2.b_2 builder;
      // Both builders receive the same clip and the same source value; only the class differs by
      // API level.
      if (Build.VERSION.SDK_INT >= 31) {
         builder = new e1.c_2.a_2(data, 2);
      } else {
         builder = new e1.c_2.c_3(data, 2);
      }

      builder.a(contentInfo.a.e());
      builder.setExtras(opts);
      return e1.c0_2.g(view, builder.build()) == null;
   }

   @Override
   public final void f(d9.b_2 provider) {
      x7.c_2 proxy = (x7.c_2) this.target;
      // Level 3 is Log.DEBUG.
      if (Log.isLoggable("FirebaseCrashlytics", 3)) {
         Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null);
      }
      proxy.b.set((x7.a_2) provider.get());
   }

   @Override
   public final Object g(v5.i_2 task) {
      switch (this.type) {
         case 23:
            ((CountDownLatch) this.target).countDown();
            return null;
         default: {
            com.google.firebase.firestore.e_2 query = (com.google.firebase.firestore.e_2) this.target;
            return new r8.k_2(new com.google.firebase.firestore.e_2(query.a, query.b), (t8.h0_2) task.j(), query.b);
         }
      }
   }

   @Override
   public final void i(Bundle bundle) {
      ((w7.a_2) this.target).a.i(bundle);
   }
}
