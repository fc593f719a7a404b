/*
 * Shows the settings section that matches the checked schedule radio button and hides the others,
 * each time the checked id changes.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public final class ScheduleTypeListener implements RadioGroup.OnCheckedChangeListener {
    public final LinearLayout onceSection;
    public final LinearLayout dailySection;
    public final LinearLayout weeklySection;
    public final LinearLayout intervalSection;

    public ScheduleTypeListener(LinearLayout onceSection, LinearLayout dailySection, LinearLayout weeklySection, LinearLayout intervalSection) {
        this.onceSection = onceSection;
        this.dailySection = dailySection;
        this.weeklySection = weeklySection;
        this.intervalSection = intervalSection;
    }

    @Override
    public void onCheckedChanged(RadioGroup g, int id) {
        onceSection.setVisibility(id == R.id.rb_once ? View.VISIBLE : View.GONE);
        // dailySection stays visible for rb_weekly too, so a weekly choice shows both dailySection
        // and weeklySection.
        dailySection.setVisibility(id == R.id.rb_daily || id == R.id.rb_weekly ? View.VISIBLE : View.GONE);
        weeklySection.setVisibility(id == R.id.rb_weekly ? View.VISIBLE : View.GONE);
        intervalSection.setVisibility(id == R.id.rb_interval ? View.VISIBLE : View.GONE);
    }
}
