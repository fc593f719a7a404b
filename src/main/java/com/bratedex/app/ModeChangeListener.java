/*
 * Turns a radio selection into a color mode on ScreenshotAnalyzerActivity, then runs the update
 * callback before the refresh callback.
 */
package com.bratedex.app;

import android.widget.RadioGroup;

public final class ModeChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final Runnable refreshCallback;
    public final Runnable updateCallback;
    public final ScreenshotAnalyzerActivity activity;

    public ModeChangeListener(ScreenshotAnalyzerActivity activity, MarginRowUpdater updateCallback,
                       CodePreviewRefresher refreshCallback) {
        this.activity = activity;
        this.updateCallback = updateCallback;
        this.refreshCallback = refreshCallback;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        ScreenshotAnalyzerActivity act = activity;
        // rb_color_point gives 1 and rb_color_all gives 2. Any other id, including the -1 of a
        // cleared group, gives 0.
        if (checkedId == R.id.rb_color_point) {
            act.colorMode = 1;
        } else if (checkedId == R.id.rb_color_all) {
            act.colorMode = 2;
        } else {
            act.colorMode = 0;
        }
        updateCallback.run();
        refreshCallback.run();
    }
}
