package com.bratedex.app;

/** 恢复编辑器的光标选区与滚动位置 */
public final class SelectionRestorer implements Runnable {

    public final int kind;
    public final EditorActivity editor;

    public SelectionRestorer(EditorActivity editor, UndoState states, int listIdx, int curIdx, int kind) {
        this.kind = kind;
        this.editor = editor;
        this.states = states;
        this.listIdx = listIdx;
        this.curIdx = curIdx;
    }

    public final UndoState states;
    public final int listIdx;
    public final int curIdx;

    @Override
    public void run() {
        switch (this.kind) {
            // The cursor is clamped to the text length, because setSelection past the end throws.
            case 0: editor.editor.setSelection(Math.min(states.cursor, states.text.length()));
        editor.restoreScroll(listIdx, curIdx);
        // Cleared only after the scroll position has been restored.
        editor.ignoreTextChange = false;
        editor.startNewUndoStep();
        editor.updateUndoRedoButtons(); break;
            default: editor.editor.setSelection(Math.min(states.cursor, states.text.length()));
        editor.restoreScroll(listIdx, curIdx);
        editor.ignoreTextChange = false;
        editor.startNewUndoStep();
        editor.updateUndoRedoButtons(); break;
        }
    }
}
