package com.bratedex.app;

/**
 * 编辑器标志重置任务：清除CodeEditorView中holdScrollAfterZoom或zoomTouchBlocked标志。
 */
public final class EditorFlagReset implements Runnable {
    public final int kind;
    public final ScaleGestureHandler target;

    public EditorFlagReset(ScaleGestureHandler handler, int kind) {
        this.kind = kind;
        this.target = handler;
    }

    @Override
    public final void run() {
        // Any kind other than 0 clears zoomTouchBlocked. target.view must be a CodeEditorView, or
        // the cast throws ClassCastException.
        switch (kind) {
            case 0:
                ((CodeEditorView) target.view).holdScrollAfterZoom = false;
                break;
            default:
                ((CodeEditorView) target.view).zoomTouchBlocked = false;
                break;
        }
    }
}
