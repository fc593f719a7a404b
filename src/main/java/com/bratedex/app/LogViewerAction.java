package com.bratedex.app;

/**
 * Runs one LogPanel step chosen by action: 0 and 3 resync scrolling, 1 builds the line index, 2
 * re-estimates the offset, and any other value also prefetches visible lines.
 */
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
                LogPanel viewer = this.viewer;
                viewer.refreshScrollState();
                viewer.syncHorizontalOffset();
                return;
            case 1:
                LogPanel viewer2 = this.viewer;
                viewer2.getClass();
                index.LineIndex loadResult = null;
                String errMsg = null;
                try {
                    // On failure loadResult stays null and errMsg may also be null, because a
                    // Throwable's message can be null. Both are posted back either way.
                    loadResult = viewer2.buildLineIndex();
                } catch (Throwable t) {
                    errMsg = t.getMessage();
                }
                viewer2.mainHandler.post(new BackgroundTask(viewer2, loadResult, errMsg, 4));
                return;
            case 2:
                LogPanel viewer3 = this.viewer;
                // Skipped once cancelled, when the offset is already current, or before a
                // RecyclerView exists.
                if (!viewer3.cancelled && viewer3.offsetDirty && viewer3.recyclerView != null) {
                    viewer3.estimateScrollOffset();
                }
                return;
            case 3:
                LogPanel viewer4 = this.viewer;
                viewer4.refreshScrollState();
                viewer4.updateHorizontalRange();
                viewer4.syncHorizontalOffset();
                return;
            default:
                LogPanel viewer5 = this.viewer;
                viewer5.refreshScrollState();
                viewer5.updateHorizontalRange();
                viewer5.syncHorizontalOffset();
                viewer5.prefetchVisible();
                return;
        }
    }
}
