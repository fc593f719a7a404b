package com.bratedex.app;

import android.view.ViewTreeObserver;

/**
 * One-shot layout listener: once the editor has a width and a text layout, it removes itself and
 * runs the task (UiTaskRunnable kind 5 defers the editor_search_query search to it).
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EditorActivity activity;
    public final Runnable task;

    public LayoutListener(EditorActivity activity, Runnable task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public final void onGlobalLayout() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            activity.editor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            return;
        }
        if (activity.editor.getWidth() <= 0 || activity.editor.getLayout() == null) {
            return;
        }
        activity.editor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        task.run();
    }
}
