/*
 * Copies the switch's checked state into the analyzer activity's findAll flag, then runs the
 * supplied refresher so the code preview is rebuilt with the new setting.
 */
package com.bratedex.app;

import android.widget.CompoundButton;

public final class AnalyzerCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ScreenshotAnalyzerActivity activity;
    public final Runnable onChanged;

    public AnalyzerCheckListener(ScreenshotAnalyzerActivity a, CodePreviewRefresher n) {
        activity = a;
        onChanged = n;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean c) {
        ScreenshotAnalyzerActivity a = activity;
        Runnable n = onChanged;
        a.findAll = c;
        n.run();
    }
}
