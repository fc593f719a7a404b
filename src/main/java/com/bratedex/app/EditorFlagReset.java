package com.bratedex.app;

/**
 * 编辑器标志重置任务：清除CodeEditorView中pendingHighlight或pendingScale标志。
 */
public final class EditorFlagReset implements Runnable {
    public final int kind;
    public final ScaleGestureHandler target;

    public EditorFlagReset(ScaleGestureHandler view, int kind) {
        this.kind = kind;
        this.target = view;
    }

    @Override
    public final void run() {
        // Any kind other than 0 clears pendingScale. target.view must be a CodeEditorView, or the
        // cast throws ClassCastException.
        switch (kind) {
            case 0:
                ((CodeEditorView) target.view).pendingHighlight = false;
                break;
            default:
                ((CodeEditorView) target.view).pendingScale = false;
                break;
        }
    }
}
