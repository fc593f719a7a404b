/*
 * The object stored in target must match the kind, because each branch casts it to a different
 * type.
 */
package com.bratedex.app;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.util.LruCache;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;

/**
 * Cleanup on dismissal, chosen by kind. Kind 0 saves the scroll position, 1 tears down the log
 * panel, 3 forgets the update prompt, and any other kind releases the image cache and its executor.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DialogDismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                // Stores the overview's vertical scroll offset in ApiCatalog.savedScrollY.
                ApiCatalog.savedScrollY = ((ScrollView) target).getScrollY();
                break;
            case 1:
                LogPanel logPanel = (LogPanel) target;
                // Setting cancelled and advancing requestSerial come before the handlers and
                // executors are stopped, so both are already changed when running work is
                // interrupted.
                logPanel.cancelled = true;
                logPanel.requestSerial++;
                ScrollbarView scrollbarView = logPanel.minimapView;
                if (scrollbarView != null) {
                    // The hide runnable is posted on the host's main handler, so it has to be
                    // removed there; the update and bottom-scroll tasks are posted on the view
                    // itself.
                    scrollbarView.host.mainHandler.removeCallbacks(scrollbarView.hideRunnable);
                    scrollbarView.removeCallbacks(scrollbarView.updateTask);
                    scrollbarView.removeCallbacks(scrollbarView.bottomScrollTask);
                    // Clears the scrollbar's drag, bottom and idle state and cancels any fade, so
                    // the scrollbar object holds no half-finished state after dismissal.
                    scrollbarView.updateScheduled = false;
                    scrollbarView.atBottom = false;
                    scrollbarView.idleTicks = 0;
                    scrollbarView.draggingVertical = false;
                    scrollbarView.draggingHorizontal = false;
                    ValueAnimator valueAnimator = scrollbarView.fadeAnimator;
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                        scrollbarView.fadeAnimator = null;
                    }
                }
                // A null token removes every pending callback and message on the panel's handler,
                // not just the ones named above.
                logPanel.mainHandler.removeCallbacksAndMessages(null);
                // shutdownNow interrupts running tasks and discards queued ones on all three
                // executors; none of them accepts work afterwards.
                logPanel.readExecutor.shutdownNow();
                logPanel.textExecutor.shutdownNow();
                logPanel.backgroundExecutor.shutdownNow();
                // The pending pages are cleared while holding that list's own monitor.
                synchronized (logPanel.pendingPages) {
                    logPanel.pendingPages.clear();
                }
                // The file reader is closed and set to null while holding fileLock. A failed close
                // is ignored, and the field is still cleared.
                synchronized (logPanel.fileLock) {
                    try {
                        RandomAccessFile randomAccessFile = logPanel.logReader;
                        if (randomAccessFile != null) {
                            randomAccessFile.close();
                        }
                    } catch (IOException unused) {
                    }
                    logPanel.logReader = null;
                }
                // Empties the line cache last, after everything that could fill it has been
                // stopped.
                logPanel.lineCache.evictAll();
                break;
            case 3:
                // The update prompt is gone: UpdateHelper no longer tracks it, unless a newer one
                // has replaced it already.
                if (UpdateHelper.updateDialog == dialogInterface) {
                    UpdateHelper.updateDialog = null;
                }
                break;
            default:
                // Any kind other than 0, 1 and 3, including 2, treats target as an ImageLoader.
                // Its cache and executor fields are cast to LruCache and ExecutorService before
                // they are cleared and shut down.
                ImageLoader imageLoader = (ImageLoader) target;
                ((LruCache) imageLoader.cache).evictAll();
                ((ExecutorService) imageLoader.executor).shutdownNow();
                break;
        }
    }
}
