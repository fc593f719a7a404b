/*
 * Smoothly scrolls the ScrollView so the target's top edge sits 12 dp below the visible top; both
 * mode branches compute the same position.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollToViewTask implements Runnable {
    public final int mode;
    public final ScrollView scrollView;
    public final View target;
    public final float density;

    public ScrollToViewTask(ScrollView scrollView, View target, float density, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
        this.target = target;
        this.density = density;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Example: density 2.75 gives (int) 33.0 = 33 px, so a target whose top is at 500
                // is scrolled to 467.
                scrollView.smoothScrollTo(0, target.getTop() - (int) (density * 12));
                break;
            }
            default: {
                scrollView.smoothScrollTo(0, target.getTop() - (int) (density * 12));
                break;
            }
        }
    }
}
