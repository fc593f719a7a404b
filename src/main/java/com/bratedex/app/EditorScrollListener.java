package com.bratedex.app;

/**
 * Told by CodeEditorView whenever its text scrolls (setOnScrollChangedListener).
 */
public interface EditorScrollListener {
    void onEditorScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
