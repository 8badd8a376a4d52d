/*
 * Handles long presses in one of two ways chosen by kind. Kind 0 copies the internal log file from
 * the app's files directory into its external documents folder, and does nothing when the log
 * folder or file is absent. Any other kind treats the activity as a MainFetActivity and launches
 * MainFetOptionsProgressCoroutine on the main dispatcher in that activity's lifecycle scope, which
 * cancels it when the lifecycle is destroyed. Both paths report the long press as handled.
 */
package app.dialog;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import app.ui.MainFetActivity;
import app.ui.MainFetOptionsProgressCoroutine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class LogExportLongClickListener implements View.OnLongClickListener {

    public final int kind;
    public final Activity activity;

    public LogExportLongClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        boolean handled = true;

        switch (this.kind) {
            case 0: {
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");

                // copies the internal log file to the app's external documents folder
                File logDir = new File(activity.getFilesDir(), "log");
                if (logDir.exists()) {
                    File src = new File(logDir, "lionic-security.txt");
                    if (src.exists()) {
                        File external = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                        // The copy keeps the source file name, so a FileOutputStream on it
                        // overwrites any earlier export in the documents folder.
                        File dst = new File(external, src.getName());
                        try {
                            FileInputStream fis = new FileInputStream(src);
                            FileOutputStream fos = new FileOutputStream(dst);
                            DeviceUtils.INSTANCE.copyStream(fis, fos);
                        }
                        catch (FileNotFoundException fnf) {
                            fnf.printStackTrace();
                        }
                    }
                }

                return handled;
            }
            default: {
                // This cast throws ClassCastException if the listener is built with a kind other
                // than 0 and an activity that is not a MainFetActivity.
                MainFetActivity activity = (MainFetActivity) this.activity;
                {
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    LifecycleCoroutineScope lifecycleScope = LifecycleOwnerKt.getLifecycleScope(activity);
                    BuildersKt.launch(lifecycleScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new MainFetOptionsProgressCoroutine(activity, null));
                }
            }
        }
        return handled;

    }


}
