/*
 * Runnable that puts an editor's cursor and scroll position back after an undo state's text is
 * shown, then turns text-change tracking back on. Both kind branches do the same work.
 * ignoreTextChange is cleared only after the selection and scroll are restored. The snapshot state
 * is then reset and the undo and redo buttons are refreshed.
 */
package com.bratedex.app;

/** 恢复编辑器的光标选区与滚动位置 */
public final class SelectionRestorer implements Runnable {

    public final int kind;
    public final EditorActivity editor;

    public SelectionRestorer(EditorActivity editor, UndoState state, int scrollX, int scrollY, int kind) {
        this.kind = kind;
        this.editor = editor;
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
            // The cursor is clamped to the text length, so a saved position past the end still
            // selects a valid offset.
            case 0: editor.editor.setSelection(Math.min(state.cursor, state.text.length()));
        editor.restoreScroll(scrollX, scrollY);
        editor.ignoreTextChange = false;
        editor.resetSnapshotState();
        editor.updateUndoRedoButtons(); break;
            default: editor.editor.setSelection(Math.min(state.cursor, state.text.length()));
        editor.restoreScroll(scrollX, scrollY);
        editor.ignoreTextChange = false;
        editor.resetSnapshotState();
        editor.updateUndoRedoButtons(); break;
        }
    }
}
