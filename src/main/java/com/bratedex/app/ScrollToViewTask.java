package com.bratedex.app;

import android.view.View;
import android.widget.ScrollView;

/**
 * Both modes scroll so the target's top sits 12dp below the top of the scroll view.
 */
public final class ScrollToViewTask implements Runnable {
    public final int mode;
    public final ScrollView scrollView;
    public final View target;
    public final float density;

    public ScrollToViewTask(ScrollView s, View v, float f, int i) {
        mode = i;
        scrollView = s;
        target = v;
        density = f;
    }

    @Override
    public final void run() {
        int i = mode;
        ScrollView s = scrollView;
        float f = density;
        View v = target;
        switch (i) {
            case 0: {
                // Converts 12dp to pixels. At density 2.75 that is 33 px, since the cast
                // truncates.
                s.smoothScrollTo(0, v.getTop() - (int) (f * 12));
                break;
            }
            default: {
                s.smoothScrollTo(0, v.getTop() - (int) (f * 12));
                break;
            }
        }
    }
}
