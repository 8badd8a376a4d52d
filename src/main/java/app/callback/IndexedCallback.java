package app.callback;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.ui.AntivirusSettingsFragment;
import logger.Logger;

/**
 * Kind 9: the folder picker of AntivirusSettingsFragment. A picked folder's read and write grant
 * is kept across restarts (flag 3), then the storage settings are worked out again from the
 * grants now held.
 */
public final class IndexedCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final Object target;

    public IndexedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        AntivirusSettingsFragment fragment = (AntivirusSettingsFragment) this.target;
        Logger.log("onActivityResult() = " + result);
        Intent data = result.getData();
        // -1 is RESULT_OK; a cancelled picker grants nothing.
        if (result.getResultCode() == -1 && data != null && data.getData() != null) {
            fragment.requireContext().getContentResolver().takePersistableUriPermission(data.getData(), 3);
        }
        fragment.refreshPreferenceStates();
    }
}
