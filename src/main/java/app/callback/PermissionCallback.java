package app.callback;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

import app.ui.ContactsMainFragment;
import logger.Logger;

/**
 * Kind 10: ContactsMainFragment's permission request. When every permission came back granted,
 * the fragment's checks run again; a refusal ends the flow.
 */
public final class PermissionCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final int kind;
    public final Object target;

    public PermissionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Map<String, Boolean> result) {
        ContactsMainFragment fragment = (ContactsMainFragment) this.target;
        Logger.log("onActivityResult() = " + result);
        for (Boolean granted : result.values()) {
            if (!Boolean.TRUE.equals(granted)) {
                return;
            }
        }
        fragment.checkPermission();
    }
}
