package app.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.ralsavo.sd3prj.security.view.FirstActivity;

import app.logging.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class FirstActivityResultCallback implements ActivityResultCallback, j7.a_2 {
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
        Logger.log(Intrinsics.j(it, "onActivityResult() = "));
        // This runs on every result, including cancellation.
        this$0.checkNotificationPermission();
    }

    @Override
    public final void d(Exception exc) {

        // Failures reported through d are passed on together with the owning activity.
        FirstActivity.handleVersionError(this.activity, exc);
    }
}
