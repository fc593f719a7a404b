/*
 * Builds a cache file from selected log lines through LogPanel.exportToCache, then posts a
 * DeferredTask to the panel's main handler with the file or an error text. This lets the result be
 * handled on the main thread.
 */
package com.bratedex.app;

import java.io.File;

public final class LogExportTask implements Runnable {
    public final LogPanel viewer;
    public final int[] lineIndexes;
    public final long[] offsets;
    public final int[] lengths;
    public final CopyProgress progress;
    public final ExportSummary filterInfo;

    public LogExportTask(LogPanel viewer, int[] lineIndexes, long[] offsets, int[] lengths, CopyProgress progress, ExportSummary filterInfo) {
        this.viewer = viewer;
        this.lineIndexes = lineIndexes;
        this.offsets = offsets;
        this.lengths = lengths;
        this.progress = progress;
        this.filterInfo = filterInfo;
    }

    @Override
    public final void run() {
        int[] lineIndexes = this.lineIndexes;
        long[] offsets = this.offsets;
        int[] lengths = this.lengths;
        CopyProgress progress = this.progress;
        ExportSummary filterInfo = this.filterInfo;
        LogPanel viewer = this.viewer;
        // Throws NullPointerException at once if no panel was given.
        viewer.getClass();
        File exportFile = null;
        String error = null;
        try {
            exportFile = viewer.exportToCache(lineIndexes, offsets, lengths, progress, filterInfo);
        } catch (Throwable t) {
            // Any Throwable is caught so the result is still posted. A message-less exception
            // reports its simple class name instead, e.g. OutOfMemoryError.
            error = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        }
        // If exportToCache returns null without throwing, both the file and the error reach
        // DeferredTask as null.
        viewer.mainHandler.post(new DeferredTask(viewer, progress, exportFile, error, filterInfo));
    }
}
