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

        FirstActivity this$0 = this.activity;

        ActivityResult it = (ActivityResult) result;
        int i = FirstActivity.defaultFlag;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Logger.log("onActivityResult() = " + it);
        // This runs on every result, including cancellation.
        this$0.checkNotificationPermission();
    }

    @Override
    public void onFailure(Exception exc) {
        d(exc);
    }

    public final void d(Exception exc) {

        // Failures reported through d are passed on together with the owning activity.
        FirstActivity.handleVersionError(this.activity, exc);
    }
}
