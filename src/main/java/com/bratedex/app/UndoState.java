package com.bratedex.app;

/**
 * One undo/redo snapshot of the editor: the full text and the caret position.
 */
public final class UndoState {
    public final String text;
    public final int cursor;

    public UndoState(String text, int cursor) {
        this.text = text;
        this.cursor = cursor;
    }
}
