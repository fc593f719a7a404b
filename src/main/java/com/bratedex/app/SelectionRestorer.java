package com.bratedex.app;

/** 恢复编辑器的光标选区与滚动位置 */
public final class SelectionRestorer implements Runnable {

    public final int kind;
    public final EditorActivity activity;

    public SelectionRestorer(EditorActivity activity, UndoState state, int scrollX, int scrollY, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.state = state;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public final UndoState state;
    public final int scrollX;
    public final int scrollY;

    @Override
    public void run() {
        switch (this.kind) {
            // The cursor is clamped to the text length, because setSelection past the end throws.
            case 0: activity.editor.setSelection(Math.min(state.cursor, state.text.length()));
        activity.restoreScroll(scrollX, scrollY);
        // Cleared only after the scroll position has been restored.
        activity.ignoreTextChange = false;
        activity.startNewUndoStep();
        activity.updateUndoRedoButtons(); break;
            default: activity.editor.setSelection(Math.min(state.cursor, state.text.length()));
        activity.restoreScroll(scrollX, scrollY);
        activity.ignoreTextChange = false;
        activity.startNewUndoStep();
        activity.updateUndoRedoButtons(); break;
        }
    }
}
