package com.bratedex.app;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Records undo snapshots of the editor text. Bursts of typing collapse into one step.
 */
public final class EditorTextWatcher implements TextWatcher {
    public String previousText;
    public int previousCursor;
    public final EditorActivity activity;
    public EditorTextWatcher(EditorActivity activity) { this.activity = activity; }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        EditorActivity a = activity;
        // Edits made while ignoreTextChange is set take no snapshot.
        if (a.ignoreTextChange) return;
        long now = SystemClock.uptimeMillis();
        // lastEditTime holds the last user edit time and lastSnapshotTime the last snapshot time.
        // A new snapshot needs a pause over 500 ms or a snapshot older than 1500 ms.
        boolean throttled = (now - a.lastEditTime > 500) || (now - a.lastSnapshotTime > 1500);
        if (previousText == null && throttled) {
        previousText = s.toString();
            previousCursor = a.editor.getSelectionStart();
        a.lastSnapshotTime = now;
        }
    }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override public void afterTextChanged(Editable s) {
        EditorActivity a = activity;
        a.updateCharCount();
        a.updateModifiedState();
        // Undo tracking: only record during user typing (not programmatic edits)
        if (!a.ignoreTextChange) {
            long now = SystemClock.uptimeMillis();
            if (previousText != null) {
                if (!previousText.contentEquals(s)) {
                    a.undoStack.push(new UndoState(previousText, previousCursor));
                    // History is capped at 50 entries. The oldest entry is dropped from the tail.
                    if (a.undoStack.size() > 50) a.undoStack.pollLast();
                    // A new edit invalidates redo.
                    a.redoStack.clear();
                    a.lastEditTime = now; // mark recent user edit for burst detection
                }
                // The snapshot is consumed even when the text did not change, so no empty undo
                // step is kept.
                previousText = null;
            } else {
                a.lastEditTime = now; // mark recent update
            }
        }
        // Update undo/redo button visibility
        a.updateUndoRedoButtons();
    }
}
