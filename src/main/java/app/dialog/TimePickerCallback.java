package app.dialog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.ui.TimeSetCallback;
import kotlin.jvm.internal.Intrinsics;

public final class TimePickerCallback implements TimePickerDialog.OnTimeSetListener {

    public final AppDialogs.DialogAction callback;

    public TimePickerCallback(TimeSetCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

        AppDialogs.DialogAction dialogCallBack = this.callback;
        Intrinsics.e(dialogCallBack, "$dialogCallBack");
        dialogCallBack.onResult(hourOfDay, minute);
    }
}
