package com.bratedex.app;

/** Listener of ScreenshotCanvasView: told when the user has marked an action. */
public interface OnActionCompletedListener {
    void onActionCompleted(ActionStep action);
}
