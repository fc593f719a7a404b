package com.bratedex.app;

import android.content.Intent;
import android.view.View;

/**
 * Handles the schedule screen's buttons by action: 0 closes the activity, 1 opens the schedule
 * dialog for a new entry, and any other value opens MembershipActivity.
 */
public final class ScheduleClickListener implements View.OnClickListener {
    public final int action;
    public final ScheduleActivity activity;

    public ScheduleClickListener(ScheduleActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        ScheduleActivity activity = this.activity;
        switch (action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                // A null argument means the dialog starts without an existing schedule.
                activity.showScheduleDialog(null);
                return;
            }
            default: {
                // This call has no effect other than throwing if activity is null.
                activity.getClass();
                activity.startActivity(new Intent(activity, MembershipActivity.class));
                return;
            }
        }
    }
}
