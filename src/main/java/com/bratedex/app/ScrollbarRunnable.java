package com.bratedex.app;

/**
 * The minimap scrollbar's posted steps. Kind 0 applies the thumb drag (one animation frame), kind
 * 1 fades the bar out once idle, and any other kind rebinds the rows after a drag ends.
 */
public final class ScrollbarRunnable implements Runnable {
    public final ScrollbarView view;
    public final int kind;

    public ScrollbarRunnable(ScrollbarView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                view.updateScroll();
                return;
            case 1:
                // A bar that is being dragged stays; the release posts this again.
                if (view.draggingVertical || view.draggingHorizontal) return;
                view.fadeTo(0.0f);
                return;
            default: {
                LogPanel panel = view.host;
                if (panel.cancelled) return;
                panel.bindVisibleLines(true);
                panel.prefetchVisible();
                panel.refreshScrollState();
                return;
            }
        }
    }
}
