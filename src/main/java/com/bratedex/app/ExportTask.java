package com.bratedex.app;

import java.io.File;

/**
 * Exports the given lines through LogPanel and posts the outcome to the main handler.
 */
public final class ExportTask implements Runnable {
    public final LogPanel viewer;
    public final int[] lineIndexes;
    public final long[] offsets;
    public final int[] lengths;
    public final PlaybackState settings;
    public final CompletionItem callback;

    public ExportTask(LogPanel viewer, int[] lineIndexes, long[] offsets, int[] lengths, PlaybackState settings, CompletionItem callback) {
        this.viewer = viewer;
        this.lineIndexes = lineIndexes;
        this.offsets = offsets;
        this.lengths = lengths;
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int[] lineIndexes = this.lineIndexes;
        long[] offsets = this.offsets;
        int[] lengths = this.lengths;
        PlaybackState settings = this.settings;
        CompletionItem callback = this.callback;
        LogPanel viewer = this.viewer;
        viewer.getClass();
        File exportFile = null;
        String error = null;
        try {
            // exportFile stays null if the export throws.
            exportFile = viewer.exportToCache(lineIndexes, offsets, lengths, settings, callback);
        } catch (Throwable t) {
            // Falls back to the exception's class name so a failure always reports a non-null
            // error.
            error = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        }
        viewer.mainHandler.post(new BackgroundTask2(viewer, settings, exportFile, error, callback));
    }
}
