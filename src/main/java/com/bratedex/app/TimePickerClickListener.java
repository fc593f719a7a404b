/*
 * Click handler that opens a 24-hour TimePickerDialog. It reads the preset time from hours[0] and
 * minutes[0] when clicked and passes the same arrays, plus the onTimeSet runnable, to a
 * TimeSetCallback.
 */
package com.bratedex.app;

import android.app.TimePickerDialog;
import android.view.View;

/**
 * Opens a 24-hour time picker preset to the current hour and minute.
 */
public final class TimePickerClickListener implements View.OnClickListener {
    public final int mode;
    public final ScheduleActivity activity;
    public final int[] hours;
    public final int[] minutes;
    public final Runnable onTimeSet;

    public TimePickerClickListener(ScheduleActivity activity, int[] hrs, int[] mins, SharedTaskRunnable refresh, int clickMode) {

        this.mode = clickMode;
        this.activity = activity;
        this.hours = hrs;
        this.minutes = mins;
        this.onTimeSet = refresh;
    }

    @Override
    public final void onClick(View v) {
        TimePickerDialog td;
        switch (mode) {
            case 0:
                // Mode 0 builds the callback with 1; every other mode falls to the default branch
                // and passes 0.
                new TimePickerDialog(activity, new TimeSetCallback(hours, minutes, onTimeSet, 1), hours[0], minutes[0], true).show();
                break;
            default:
                td = new TimePickerDialog(activity, new TimeSetCallback(hours, minutes, onTimeSet, 0), hours[0], minutes[0], true);
                td.show();
                break;
        }
    }
}
