/*
 * Receives the date picked in a date picker, stores it in the shared Calendar, and shows it in the
 * TextView as zero-padded year-month-day.
 */
package com.bratedex.app;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final Calendar calendar;
    public final TextView dateView;

    public DateSetListener(Calendar calendar, TextView dateView) {
        this.calendar = calendar;
        this.dateView = dateView;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        int i = ScheduleActivity.REQUEST_NONE;
        this.calendar.set(year, month, day);
        // DatePicker months are zero-based, hence month + 1, so month 0 shows as 01.
        this.dateView.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day));
    }
}
