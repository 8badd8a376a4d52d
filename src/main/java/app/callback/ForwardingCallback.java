package app.callback;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.SwitchCompat;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.preference.TwoStatePreference;

import app.ui.VpnSettingsFragment;
import app.ui.WifiAnalysisMainFragment;

import com.ralsavo.sd3prj.security.LCApplication;
import com.ralsavo.sd3prj.security.service.LCVpnService;
import com.ralsavo.sd3prj.security.view.MainPremiumActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;

import app.ui.AppLockMainFragment;
import app.ui.AppLockSettingsFragment;
import app.ui.ContactsMainFragment;
import app.ui.FileEncryptionFragment;
import app.ui.MainFetActivity;
import app.ui.MainFetLaunchProgressCoroutine;
import app.ui.SmsGuardMainFragment;
import app.data.ContactsRepository;
import app.cursor.CursorLogger;
import app.camera.CaptureRequestOptions;
import app.config.CaptureRequestConfig;
import app.config.MutableOptions;
import app.config.OptionsSnapshot;
import app.core.CameraException;
import app.core.CaptureUseCase;
import app.core.PreviewUseCase;
import app.control.OptionsControl;
import app.function.ResultListener;
import app.interop.CaptureRequestProcessor;
import app.adapter.FutureAdapter;
import app.concurrent.FutureCallbacks;
import app.listenable.CancellationPropagator;
import app.deferred.ListenerSet;
import app.deferred.ListenerEvent;
import app.deferred.SubscriptionListener;
import app.provider.ListenerState;
import app.tasks.Task;
import app.tasks.TaskCancelListener;
import app.tasks.TaskCompletionSource;
import app.tasks.TaskListener;
import app.util.Preconditions;
import app.util.Executors2;
import app.compat.ThemeColors;
import app.analytics.Analytics;
import app.lang.Intrinsics;
import app.log.Logger;
import app.databinding.AppLockSettingsBinding;
import app.dispatch.CoroutineDispatchers;
import app.scheduling.BackgroundDispatcher;
import app.mainthread.MainDispatcherSource;
import app.launch.CoroutineLauncher;

/**
 * Each interface method casts target to the type its kind expects, so kind and target must be
 * paired when the object is built; a mismatched pair fails with a ClassCastException only when
 * that callback fires.
 */
public final class ForwardingCallback implements FutureAdapter.Completer, OptionsControl.OptionsSource, CaptureUseCase.CaptureSession.CaptureSessionListener, PreviewUseCase.ErrorListener, ResultListener, ActivityResultCallback, com.google.android.material.tabs.e_2.b_2, androidx.lifecycle.s_2, ContactsRepository.ContactsCallback, ListenerSet, TaskListener, TaskCancelListener {
    // Selects which callback body runs for the shared interface methods.
    public final int kind;
    public final Object target;

    public ForwardingCallback(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * This body ignores kind and always treats target as MainPremiumActivity and the argument as a
     * product id string.
     */
    @Override
    public final void a(Object obj) {
        MainPremiumActivity this$0 = (MainPremiumActivity) this.target;
        String str = (String) obj;
        Object[] properties = MainPremiumActivity.delegatedProperties;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Logger.log("Viewing subscriptions on the Play Store");
        String value = "https://play.google.com/store/account/subscriptions";
        // A null or empty id opens the general subscriptions page. Otherwise it links to one item,
        // e.g. id "x" gives "...subscriptions?sku=x&package=" plus this app's package name.
        if (!(str == null || str.length() == 0)) {
            value = value + "?sku=" + str + "&package=" + this$0.getPackageName();
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(value));
        this$0.startActivity(intent);
    }

    @Override
    public final Object apply(Object obj) {
        // Kind 8 marks the preview as streaming. Every other kind treats target as a map from
        // contact id to a set of records.
        switch (this.kind) {
            case 8:
                androidx.camera.view.a_2 observer = (androidx.camera.view.a_2) this.target;
                Void result = (Void) obj;
                observer.a(PreviewView.StreamState.STREAMING);
                return null;
            default:
                Map map = (Map) this.target;
                Cursor cursor = (Cursor) obj;
                CursorLogger cursorLogger = ContactsRepository.ContactsQuery;
                // Column 0 is the contact id and columns 1 and 2 feed the record. Rows with the
                // same id add to one shared set, so the map holds one entry per id however many
                // rows match.
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(0);
                    Set set = (Set) map.get(Long.valueOf(contactId));
                    if (set == null) {
                        set = new HashSet();
                        map.put(Long.valueOf(contactId), set);
                    }
                    set.add(new ContactsRepository.ContactRecord(cursor.getString(1), cursor.getString(2)));
                }
                return null;
        }
    }

    @Override
    public final String attachCompleter(FutureAdapter.CompleterCallback completerCallback) {
        int i = this.kind;
        switch (i) {
            // Each case stores or completes the given completer and returns a label naming the
            // operation.
            case 0:
                CapturePipeline.CameraControlState cameraControlState = (CapturePipeline.CameraControlState) this.target;
                CameraStateHolder cameraStateHolder = cameraControlState.cameraHolder.stateHolder;
                // When the camera is inactive the completer fails at once and no request is sent.
                if (!cameraStateHolder.active) {
                    completerCallback.setException(new CameraException("Camera is not active."));
                } else {
                    CaptureRequestConfig.CaptureRequestBuilder builder = new CaptureRequestConfig.CaptureRequestBuilder();
                    builder.cameraId = cameraStateHolder.cameraId;
                    builder.tagged = true;
                    MutableOptions create = MutableOptions.create();
                    // Trigger value 1 is the camera2 START value, asking auto-exposure to run its
                    // precapture sequence.
                    CaptureRequest.Key<Integer> key = CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER;
                    Integer trigger = 1;
                    create.insertOption(CaptureRequestOptions.toKey(key), trigger);
                    builder.setOptions(new CaptureRequestOptions(OptionsSnapshot.create(create)));
                    // The completer finishes from this request's result callback, not from the
                    // submit call.
                    builder.addResultCallback(new CompleterResultCallback(completerCallback));
                    cameraStateHolder.control.submitCaptureRequests(Collections.singletonList(builder.build()));
                }
                // This runs on both branches, so waiting is set even when the completer has
                // already failed.
                cameraControlState.waitState.waiting = true;
                return "AePreCapture";
            case 1:
                CapturePipeline.WaitForResultState waitForResultState = (CapturePipeline.WaitForResultState) this.target;
                // The completer is held here and completed later, when the awaited 3A result
                // arrives.
                waitForResultState.completer = completerCallback;
                return "waitFor3AResult";
            case 2:
                ReleaseState releaseState = (ReleaseState) this.target;
                // The lock keeps attaching a completer atomic. A second attach before the first is
                // cleared fails the state check instead of overwriting a pending completer.
                synchronized (releaseState.lock) {
                    Preconditions.checkState("Release completer expected to be null", releaseState.completer == null);
                    releaseState.completer = completerCallback;
                    return "Release[session=" + releaseState + "]";
                }
            case 4:
                CaptureRequestProcessor captureRequestProcessor = (CaptureRequestProcessor) this.target;
                // The work runs on the processor's executor, and that task completes the
                // completer.
                captureRequestProcessor.executor.execute(new RunnableTask(5, captureRequestProcessor, completerCallback));
                return "addCaptureRequestOptions";
            default:
                CancellationPropagator cancellationPropagator = (CancellationPropagator) this.target;
                FutureCallbacks.propagateTransform(false, cancellationPropagator, completerCallback, Preconditions.directExecutor());
                return "nonCancellationPropagating[" + cancellationPropagator + "]";
        }
    }

    @Override
    public final void c(Object obj) {
        int i = this.kind;
        // Only kind 10 reads this flag.
        boolean permissionGranted = false;
        switch (i) {
            case 9:
                AppLockMainFragment appLockFragment = (AppLockMainFragment) this.target;
                ActivityResult appLockResult = (ActivityResult) obj;
                int appLockDefault = AppLockMainFragment.defaultValue;
                Intrinsics.checkNotNullParameter(appLockFragment, "this$0");
                Logger.log(Intrinsics.stringPlus(appLockResult, "onActivityResult() = "));
                appLockFragment.requestRequiredPermissions();
                return;
            case 10:
                AppLockSettingsFragment settingsFragment = (AppLockSettingsFragment) this.target;
                ActivityResult settingsResult = (ActivityResult) obj;
                int settingsDefault = AppLockSettingsFragment.NONE;
                Intrinsics.checkNotNullParameter(settingsFragment, "this$0");
                Logger.log(Intrinsics.stringPlus(settingsResult, "onActivityResult() = "));
                // A result of 0 means granted. On denial the picture switch is turned back off so
                // it does not show a feature that cannot run.
                if (ThemeColors.checkSelfPermission(settingsFragment.X(), "android.permission.CAMERA") == 0) {
                    permissionGranted = true;
                }
                if (permissionGranted) {
                    Analytics.putValue(Boolean.TRUE, "PrivacyManagerAppLockPicture", "PrivacyManagerCategory");
                } else {
                    AppLockSettingsBinding appLockSettingsBinding = settingsFragment.binding;
                    Intrinsics.checkNotNull(appLockSettingsBinding);
                    ((SwitchCompat) appLockSettingsBinding.pictureSwitch).setChecked(false);
                }
                return;
            case 11:
                ContactsMainFragment contactsFragment = (ContactsMainFragment) this.target;
                ActivityResult contactsResult = (ActivityResult) obj;
                int contactsDefault = ContactsMainFragment.DEFAULT_FLAG;
                Intrinsics.checkNotNullParameter(contactsFragment, "this$0");
                Logger.log(Intrinsics.stringPlus(contactsResult, "onActivityResult() = "));
                contactsFragment.checkPermission();
                return;
            case 13:
                FileEncryptionFragment encryptionFragment = (FileEncryptionFragment) this.target;
                ActivityResult encryptionResult = (ActivityResult) obj;
                int encryptionDefault = FileEncryptionFragment.DEFAULT_CODE;
                Intrinsics.checkNotNullParameter(encryptionFragment, "this$0");
                Logger.log(Intrinsics.stringPlus(encryptionResult, "onActivityResult() = "));
                // -1 is RESULT_OK. Flag 3 combines read and write grants, so the chosen document
                // stays reachable after restarts.
                if (encryptionResult.i == -1) {
                    if ((encryptionResult.j != null ? encryptionResult.j.getData() : null) != null) {
                        Intent intent = encryptionResult.j;
                        Intrinsics.checkNotNull(intent);
                        Uri data = intent.getData();
                        Intrinsics.checkNotNull(data);
                        LCApplication application = LCApplication.instance;
                        LCApplication.Companion.getInstance().getContentResolver().takePersistableUriPermission(data, 3);
                    }
                }
                // The storage request runs whatever the picker returned, including cancel.
                encryptionFragment.requestStoragePermission();
                return;
            case 14:
                MainFetActivity mainFetActivity = (MainFetActivity) this.target;
                ActivityResult fetResult = (ActivityResult) obj;
                Object[] fragments = MainFetActivity.FRAGMENTS;
                Intrinsics.checkNotNullParameter(mainFetActivity, "this$0");
                Logger.log(Intrinsics.stringPlus(fetResult, "onActivityResult() = "));
                LifecycleCoroutineScopeImpl lifecycleScope = mainFetActivity.getLifecycleScope(mainFetActivity);
                BackgroundDispatcher backgroundDispatcher = CoroutineDispatchers.defaultDispatcher;
                // The progress coroutine is launched on the main dispatcher within the activity's
                // lifecycle scope.
                CoroutineLauncher.launch(lifecycleScope, MainDispatcherSource.main, new MainFetLaunchProgressCoroutine(mainFetActivity, null), 2);
                return;
            case 16:
                SmsGuardMainFragment smsGuardFragment = (SmsGuardMainFragment) this.target;
                ActivityResult smsGuardResult = (ActivityResult) obj;
                int smsGuardDefault = SmsGuardMainFragment.defaultIndex;
                Intrinsics.checkNotNullParameter(smsGuardFragment, "this$0");
                Logger.log(Intrinsics.stringPlus(smsGuardResult, "onActivityResult() = "));
                smsGuardFragment.enableAccessibilityIfNeeded();
                return;
            case 17:
                VpnSettingsFragment vpnFragment = (VpnSettingsFragment) this.target;
                ActivityResult vpnResult = (ActivityResult) obj;
                int vpnDefault = VpnSettingsFragment.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(vpnFragment, "this$0");
                Logger.log(Intrinsics.stringPlus(vpnResult, "onActivityResult() = "));
                // A result of -1 means the user accepted the VPN consent dialog.
                if (vpnResult.i == -1) {
                    Integer[] serviceCodes = LCVpnService.CODES;
                    LCVpnService.VpnCommand vpnCommand = LCVpnService.VpnCommand.START;
                    Context startContext = vpnFragment.X();
                    Intent intent2 = new Intent(startContext, LCVpnService.class);
                    intent2.putExtra("Command", vpnCommand);
                    intent2.putExtra("Reason", "UI");
                    Object lock = ThemeColors.LOCK;
                    // From API 26 a service started this way has to go through
                    // startForegroundService, so older releases keep plain startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ThemeColors.ServiceStarter.startForegroundService(startContext, intent2);
                    } else {
                        startContext.startService(intent2);
                    }
                    // Clearing the flag records that the pending VPN request has been handled.
                    vpnFragment.vpnRequested = false;
                } else {
                    // On refusal the toggle is switched back off and the refusal is logged to
                    // analytics.
                    TwoStatePreference twoStatePreference = vpnFragment.vpnPreference;
                    if (twoStatePreference != null) {
                        twoStatePreference.H(false);
                    }
                    Analytics.putValue(Boolean.FALSE, "SafeBrowsingWebProtectionCategoryMalicious", "SafeBrowsingCategory");
                }
                return;
            default:
                WifiAnalysisMainFragment wifiAnalysisMainFragment = (WifiAnalysisMainFragment) this.target;
                Map<String, Boolean> map = (Map) obj;
                int wifiDefault = WifiAnalysisMainFragment.DEFAULT_FLAG;
                Intrinsics.checkNotNullParameter(wifiAnalysisMainFragment, "this$0");
                Logger.log(Intrinsics.stringPlus(map, "onActivityResult() = "));
                Intrinsics.checkNotNullExpressionValue(map, "it");
                Iterator it = map.entrySet().iterator();
                // Starting at true means an empty result map counts as all granted, and analysis
                // starts.
                boolean allGranted = true;
                while (it.hasNext()) {
                    Boolean value = (Boolean) ((Map.Entry) it.next()).getValue();
                    Intrinsics.checkNotNullExpressionValue(value, "value");
                    allGranted &= value.booleanValue();
                }
                if (allGranted) {
                    wifiAnalysisMainFragment.startAnalysis();
                    return;
                }
                return;
        }
    }

    /**
     * The scheduled future is cancelled without interrupting it if it is already running; the
     * task's outcome is not checked.
     */
    @Override
    public final void onComplete(Task task) {
        ((ScheduledFuture) this.target).cancel(false);
    }

    /**
     * The lock keeps recording and forwarding one step for other threads using this state. Events
     * are stored only while the delegate is a SubscriptionListener, but they always go to the
     * delegate.
     */
    @Override
    public final void register(ListenerEvent listenerEvent) {
        ListenerState listenerState = (ListenerState) this.target;
        synchronized (listenerState) {
            if (listenerState.delegate instanceof SubscriptionListener) {
                listenerState.pendingEvents.add(listenerEvent);
            }
            listenerState.delegate.register(listenerEvent);
        }
    }

    /**
     * The task's outcome is copied into the completion source. A task that did not succeed but has
     * a null exception makes requireNonNull throw instead of setting any result.
     */
    @Override
    public final Object then(Task task) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.target;
        ExecutorService executorService = Executors2.executor;
        if (task.isSuccessful()) {
            taskCompletionSource.setResult(task.getResult());
        } else {
            Exception exception = task.getException();
            Objects.requireNonNull(exception);
            taskCompletionSource.setException(exception);
        }
        return null;
    }
}
