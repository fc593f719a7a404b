/*
 * Runs one LogPanel step chosen by action. Actions 0, 3 and values above 3 resync scroll state and
 * horizontal offset, with 3 and above also recomputing the horizontal range and values above 3
 * also prefetching visible lines. Action 2 re-estimates the scroll offset, and action 1 builds the
 * line index and posts the outcome to the main handler.
 */
package com.bratedex.app;

public final class LogViewerAction implements Runnable {
    public final int action;
    public final LogPanel viewer;

    public LogViewerAction(LogPanel viewer, int action) {
        this.action = action;
        this.viewer = viewer;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                viewer.refreshScrollState();
                viewer.syncHorizontalOffset();
                return;
            case 1:
                index.LineIndex loadResult = null;
                String errMsg = null;
                try {
                    // Any failure is caught, so BackgroundTask kind 4 is always posted with either
                    // the index or the exception message, which may itself be null.
                    loadResult = viewer.buildLineIndex();
                } catch (Throwable t) {
                    errMsg = t.getMessage();
                }
                viewer.mainHandler.post(new BackgroundTask(viewer, loadResult, errMsg, 4));
                return;
            case 2:
                // These checks are repeated when the post runs, because the panel may have been
                // cancelled, re-estimated or lost its list since the request was queued.
                if (!viewer.cancelled && viewer.offsetDirty && viewer.recyclerView != null) {
                    viewer.estimateScrollOffset();
                }
                return;
            case 3:
                viewer.refreshScrollState();
                viewer.updateHorizontalRange();
                viewer.syncHorizontalOffset();
                return;
            default:
                viewer.refreshScrollState();
                viewer.updateHorizontalRange();
                viewer.syncHorizontalOffset();
                viewer.prefetchVisible();
                return;
        }
    }
}
