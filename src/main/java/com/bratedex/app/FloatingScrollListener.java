/*
 * Keeps the floating service's autoScroll flag in step with whether the log view sits at its
 * bottom, recomputing it on every scroll change unless a scroll is already pending.
 */
package com.bratedex.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class FloatingScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    public final FloatingControlService service;

    public FloatingScrollListener(FloatingControlService service) {
        this.service = service;
    }

    @Override
    public final void onScrollChanged() {
        FloatingControlService service = this.service;
        if (service.scrollPending) {
            return;
        }
        ViewGroup logScroll = service.logScroll;
        View childAt = logScroll.getChildAt(0);
        if (childAt != null) {
            int bottom = childAt.getBottom();
            int height = service.logScroll.getHeight();
            int scrollY = service.logScroll.getScrollY();
            // The threshold is 16 dp; for example, a content bottom of 2000, scrollY 1400 and
            // height 560 leave a gap of 40 px, which is within the 48 px threshold at density 3,
            // so autoScroll becomes true.
            int threshold = (int) (16 * service.getResources().getDisplayMetrics().density);
            service.autoScroll = (bottom - (scrollY + height)) <= threshold;
        }
    }
}
