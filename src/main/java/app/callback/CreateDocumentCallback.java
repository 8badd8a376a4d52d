/*
 * Turns the picker's document URI into an output stream and hands it to the SettingsFragment in
 * target, which writes the log into it. This callback does not close the stream itself.
 */
package app.callback;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import app.ui.SettingsFragment;
import logger.Logger;

/**
 * Kind 8: SettingsFragment's "create document" result. The log is written into the document the
 * user picked; a cancelled picker writes nothing.
 */
public final class CreateDocumentCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final Object target;

    public CreateDocumentCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // target must be a SettingsFragment, or this cast throws.
        SettingsFragment fragment = (SettingsFragment) this.target;
        Logger.log("onActivityResult() = " + result);
        Intent data = result.getData();
        // Without an OK result, an intent and a URI, it ends quietly, the same as a cancel.
        if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                OutputStream outputStream = fragment.requireContext().getContentResolver().openOutputStream(data.getData());
                // openOutputStream can return null, and then nothing is written.
                if (outputStream != null) {
                    fragment.exportLog(outputStream);
                }
            } catch (FileNotFoundException e) {
                Logger.e(e);
            }
        }
    }
}
