package com.bratedex.app;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * Both modes behave the same: the picked hour and minute go into slot 0 of the shared arrays, then
 * the callback runs.
 */
public final class TimeSetCallback implements TimePickerDialog.OnTimeSetListener {
    public final int mode;
    public final int[] hours;
    public final int[] minutes;
    public final Runnable callback;

    public TimeSetCallback(int[] hours, int[] minutes, Runnable callback, int mode) {
        this.mode = mode;
        this.hours = hours;
        this.minutes = minutes;
        this.callback = callback;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        switch (mode) {
            case 0: {
                // Both arrays need at least one element. The callback reads the new values from
                // them.
                hours[0] = hourOfDay;
                minutes[0] = minute;
                callback.run();
                break;
            }
            default: {
                hours[0] = hourOfDay;
                minutes[0] = minute;
                callback.run();
                break;
            }
        }
    }
}
