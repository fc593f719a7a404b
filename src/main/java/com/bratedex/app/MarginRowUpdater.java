package com.bratedex.app;

import android.view.View;

/**
 * Shows the margin row of the generate dialog only when the margin is used: a limited search region for a
 * template (type 2), a colour search (type 3, except the single-point check) or a multi-point colour (type 4).
 */
public final class MarginRowUpdater implements Runnable {
    public final ScreenshotAnalyzerActivity activity;
    public final View marginRow;
    public final int type;

    public MarginRowUpdater(ScreenshotAnalyzerActivity activity, View marginRow, int type) {
        this.activity = activity;
        this.marginRow = marginRow;
        this.type = type;
    }

    @Override
    public final void run() {
        ScreenshotAnalyzerActivity a = activity;
        boolean regionType = type == 2 || type == 3 || type == 4;
        // colorMode 1 compares one pixel, so it has no region to widen.
        boolean pointCheck = type == 3 && a.colorMode == 1;
        marginRow.setVisibility(regionType && a.limitRegion && !pointCheck ? View.VISIBLE : View.GONE);
    }
}
