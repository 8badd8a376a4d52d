/*
 * Passes the hour and minute chosen in a TimePickerDialog straight to the stored callback, which
 * must be non-null or checkNotNullParameter throws.
 */
package app.dialog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import kotlin.jvm.internal.Intrinsics;

public final class TimePickerCallback implements TimePickerDialog.OnTimeSetListener {

    public final AppDialogs.DialogAction callback;

    public TimePickerCallback(AppDialogs.DialogAction callback) {
        this.callback = callback;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

        AppDialogs.DialogAction dialogCallBack = this.callback;
        Intrinsics.checkNotNullParameter(dialogCallBack, "$dialogCallBack");
        // hourOfDay is in 24-hour form, 0 to 23, as TimePickerDialog reports it.
        dialogCallBack.onResult(hourOfDay, minute);
    }
}
