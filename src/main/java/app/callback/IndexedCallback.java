package app.callback;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.ui.AntivirusSettingsFragment;
import logger.Logger;

/**
 * Kind 9: the folder picker of AntivirusSettingsFragment. A picked folder's read and write grant
 * is kept across restarts, then the storage settings are worked out again from the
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
        // A cancelled picker grants nothing.
        if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null) {
            fragment.requireContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        fragment.refreshPreferenceStates();
    }
}
