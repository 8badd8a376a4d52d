package app.dialog;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import app.ui.MainFetActivity;
import app.ui.MainFetOptionsProgressCoroutine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 exports the log file. Any other kind starts a coroutine for MainFetActivity. Every kind
 * returns true, so the long click always counts as handled.
 */
public final class LogExportLongClickListener implements View.OnLongClickListener {

    public final int kind;
    public final Activity activity;

    public LogExportLongClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        boolean isTrueLogActive = true;

        switch (this.kind) {
            case 0: {
                Activity activity = this.activity;
                Intrinsics.e(activity, "$activity");

                // copies the internal log file to the app's external documents folder
                File dstPath = new File(activity.getFilesDir(), "log");
                // If the log folder or the log file is missing, nothing is copied, no message is
                // shown, and the click still counts as handled.
                if (dstPath.exists()) {
                    File src = new File(dstPath, "lionic-security.txt");
                    if (src.exists()) {
                        File external = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                        File dst = new File(external, src.getName());
                        try {
                            FileInputStream fis = new FileInputStream(src);
                            // Opening the destination with FileOutputStream replaces any file of
                            // the same name.
                            FileOutputStream fos = new FileOutputStream(dst);
                            SecurityUtils.copyStream(fis, fos);
                        }
                        catch (FileNotFoundException fnf) {
                            fnf.printStackTrace();
                        }
                    }
                }

                return isTrueLogActive;
            }
            default: {
                MainFetActivity activity = (MainFetActivity) this.activity;
                {
                    Intrinsics.e(activity, "this$0");
                    LifecycleCoroutineScopeImpl lifecycleScope = activity.getLifecycleScope(activity);
                    jb.c_2 dispatcher = gb.i0_2.a;
                    b7.m1_2.q(lifecycleScope, ib.k_2.a, new MainFetOptionsProgressCoroutine(activity, null), 2);
                }
            }
        }
        return isTrueLogActive;

    }


}
