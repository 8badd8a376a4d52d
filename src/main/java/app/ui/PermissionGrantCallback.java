/*
 * Receives one of two activity results for the file encryption screen, chosen by kind. Kind 0
 * takes a multi-permission result map and asks for storage permission only when every permission
 * was granted. Any other kind takes a plain activity result and always asks for storage
 * permission.
 */
package app.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Iterator;
import java.util.Map;

import logger.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionGrantCallback<O> implements ActivityResultCallback<O> {
    public final int kind;
    public final FileEncryptionFragment owner;

    public PermissionGrantCallback(FileEncryptionFragment fragment, int kind) {
        this.kind = kind;
        this.owner = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0: {
                FileEncryptionFragment owner = this.owner;
                Map<String, Boolean> it = (Map<String, Boolean>) result;

                Intrinsics.checkNotNullParameter(owner, "this$0");
                Logger.log("onActivityResult() = " + it);
                Intrinsics.checkNotNullExpressionValue(it, "it");
                Iterator<Map.Entry<String, Boolean>> iterator = it.entrySet().iterator();
                // Starts true and ANDs in each grant, so one false entry makes it false and an
                // empty map leaves it true; for example, {A: true, B: false} gives false.
                boolean allGranted = true;
                while (iterator.hasNext()) {
                    Object value = ((Map.Entry) iterator.next()).getValue();
                    Intrinsics.checkNotNullExpressionValue(value, "value");
                    allGranted = allGranted && ((Boolean) value).booleanValue();
                }
                if (allGranted) {
                    owner.requestStoragePermission();
                    return;
                }
                return;
            }
            default: {
                FileEncryptionFragment owner = this.owner;
                // The result code is logged but not checked before the request.
                ActivityResult it = (ActivityResult) result;

                Intrinsics.checkNotNullParameter(owner, "this$0");
                Logger.log("onActivityResult() = " + it);
                owner.requestStoragePermission();
                return;
            }
        }
    }
}
