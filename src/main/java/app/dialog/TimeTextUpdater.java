/*
 * Shows the time chosen in a TimePickerDialog on the given view as 12-hour text with a localized
 * AM or PM suffix. The view must be an AppCompatTextView for the cast to succeed.
 */
package app.dialog;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralsavo.sd3prj.premium.R;

import java.util.Arrays;
import java.util.Locale;

import logger.Logger;
import kotlin.jvm.internal.Intrinsics;

public final class TimeTextUpdater implements TimePickerDialog.OnTimeSetListener {

    public final Activity activity;
    public final View view;

    public TimeTextUpdater(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        Activity activity = this.activity;
        View view = this.view;
        Intrinsics.checkNotNullParameter(activity, "$activity");

        Logger.info("Time = " + hourOfDay + ":" + minute);

        // Hours 12 through 23 take the PM string, and 0 through 11 take the AM string.
        String amPm = activity.getString(( hourOfDay >= 12 ) ? R.string.time_pm : R.string.time_am);
        Intrinsics.checkNotNullExpressionValue(amPm, "activity.getString(if (h\u2026pm else R.string.time_am)");

        // 12-hour clock: 0 and 12 are shown as 12
        String time = String.format(Locale.getDefault(), "%d:%02d %s", Arrays.copyOf(new Object[] { ( hourOfDay % 12 == 0 ) ? 12 : ( hourOfDay % 12 ), minute, amPm }, 3));
        // For example 0:05 becomes "12:05 AM" and 13:07 becomes "1:07 PM". %02d pads the minute to
        // two digits, and the default locale chooses the digits used.
        Intrinsics.checkNotNullExpressionValue(time, "format(locale, format, *args)");
        ((AppCompatTextView) view).setText(time);
    }
}
