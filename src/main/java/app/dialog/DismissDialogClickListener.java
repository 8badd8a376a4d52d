/*
 * Closes the dialog held in the shared AppDialogs.currentDialog if it is showing, then clears that
 * field whether or not anything was closed.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;

public final class DismissDialogClickListener implements View.OnClickListener {


    @Override
    public final void onClick(View view) {
        Dialog dialog = AppDialogs.currentDialog;
        if ( ( dialog != null && dialog.isShowing() ) ) {
            dialog = AppDialogs.currentDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        AppDialogs.currentDialog = null;
    }

}
