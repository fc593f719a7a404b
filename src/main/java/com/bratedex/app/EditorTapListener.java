package com.bratedex.app;

/**
 * Told by CodeEditorView when the user taps its text (setOnEditorTapListener).
 */
public interface EditorTapListener {
    void onEditorTap();
}
