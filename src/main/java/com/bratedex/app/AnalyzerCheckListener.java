package com.bratedex.app;

import android.widget.CompoundButton;

/**
 * Copies the checked state into optionEnabled, then runs onChanged so dependent state can react.
 */
public final class AnalyzerCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ScreenshotAnalyzerActivity activity;
    public final Runnable onChanged;

    public AnalyzerCheckListener(ScreenshotAnalyzerActivity activity, CodePreviewRefresher onChanged) {
        this.activity = activity;
        this.onChanged = onChanged;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.findAll = checked;
        onChanged.run();
    }
}
