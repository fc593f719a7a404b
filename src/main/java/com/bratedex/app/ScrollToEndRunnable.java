package com.bratedex.app;

import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Scrolls a horizontal scroll view to its right edge.  Mode 0 is used by
 * {@code FileManagerActivity}, any other mode by {@code MainActivity}.
 */
public final class ScrollToEndRunnable implements Runnable {
    public final HorizontalScrollView scrollView;
    public final int mode;

    public ScrollToEndRunnable(HorizontalScrollView scrollView, int mode) {
        this.scrollView = scrollView;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            int focus = View.FOCUS_RIGHT;
            scrollView.fullScroll(focus);
        } else {
            int focus = View.FOCUS_RIGHT;
            scrollView.fullScroll(focus);
        }
    }
}
