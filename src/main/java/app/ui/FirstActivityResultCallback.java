/*
 * Serves FirstActivity as both an activity-result callback and a task-failure listener. Any result
 * is logged and followed by a notification-permission check; a failure is forwarded to the
 * activity's static error handler.
 */
package app.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.ralsavo.sd3prj.security.view.FirstActivity;

import com.google.android.gms.tasks.OnFailureListener;

import logger.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class FirstActivityResultCallback implements ActivityResultCallback, OnFailureListener {
    public final FirstActivity activity;

    public FirstActivityResultCallback(FirstActivity firstActivity) {

        this.activity = firstActivity;
    }

    @Override
    public final void onActivityResult(Object result) {

        FirstActivity activity = this.activity;

        ActivityResult it = (ActivityResult) result;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Logger.log("onActivityResult() = " + it);
        // The result code is not inspected, so canceled results also reach this check.
        activity.checkNotificationPermission();
    }

    @Override
    public void onFailure(Exception exc) {
        handleVersionError(exc);
    }

    public final void handleVersionError(Exception exc) {

        // Failures reported through handleVersionError are passed on together with the owning activity.
        FirstActivity.handleVersionError(this.activity, exc);
    }
}
