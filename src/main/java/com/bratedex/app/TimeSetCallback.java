/*
 * Time picker listener that writes the chosen hour and minute into element 0 of caller-owned
 * arrays, then runs the callback, so the caller reads the new time from arrays it already holds;
 * both mode branches do the same.
 */
package com.bratedex.app;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class TimeSetCallback implements TimePickerDialog.OnTimeSetListener {
    public final int mode;
    public final int[] hours;
    public final int[] minutes;
    public final Runnable callback;

    public TimeSetCallback(int[] t, int[] m, Runnable r, int i) {
        mode = i;
        hours = t;
        minutes = m;
        callback = r;
    }

    @Override
    public final void onTimeSet(TimePicker t, int h, int m) {
        int i = mode;
        Runnable r = callback;
        int[] m2 = minutes;
        int[] t2 = hours;
        switch (i) {
            case 0: {
                int NONE = ScheduleActivity.REQUEST_NONE;
                // The picker reports hours as 0 to 23 regardless of display format; both arrays
                // need at least one element.
                t2[0] = h;
                m2[0] = m;
                r.run();
                break;
            }
            default: {
                int NONE = ScheduleActivity.REQUEST_NONE;
                t2[0] = h;
                m2[0] = m;
                r.run();
                break;
            }
        }
    }
}
