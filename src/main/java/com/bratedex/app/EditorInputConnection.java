/*
 * Wraps an input method's connection to a CodeEditorView so that deletes, Enter and completion
 * acceptance go through the editor. Every delete path first looks for a range to remove with
 * getPendingDeleteRange: the current selection, or a range the editor recorded less than 300 ms
 * ago while the caret sits at one of its ends. deleteRange removes that range and stamps
 * lastDeleteTime on the editor. After that, selection requests are swallowed for 300 ms and
 * further deletes for 150 ms. A committed newline or an Enter key accepts a showing completion
 * popup or else runs the editor's Enter handling.
 */
package com.bratedex.app;

import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;


public final class EditorInputConnection extends InputConnectionWrapper {

    public final CodeEditorView editor;

    public EditorInputConnection(CodeEditorView editor, InputConnection target) {
        // Passing false makes the wrapper immutable, so its target cannot be replaced later with
        // setTarget.
        super(target, false);
        this.editor = editor;
    }

    // Current non-empty selection as {start, end}, or null
    public final int[] getSelectionRange() {
        Editable text = editor.getText();
        if (text == null) return null;
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        // A collapsed caret or a missing selection yields null, and the ends are ordered, so a
        // selection dragged backwards from 12 to 5 returns {5, 12}.
        if (start >= 0 && end >= 0 && start != end) {
            // This clears the IME's composing region as a side effect, even for callers that
            // ignore the returned range.
            BaseInputConnection.removeComposingSpans(text);
            return new int[]{Math.min(start, end), Math.max(start, end)};
        }
        return null;
    }

    // Selection, or a recently recorded range while the caret sits at one of its ends
    public final int[] getPendingDeleteRange() {
        int[] selection = getSelectionRange();
        if (selection != null) return selection;
        CodeEditorView e = editor;
        // A start of -1 means no range is recorded (deleteRange resets both ends to -1), and a
        // recorded range counts only for 300 ms after pendingDeleteTime.
        if (e.pendingDeleteStart >= 0 && SystemClock.uptimeMillis() - e.pendingDeleteTime < 300) {
            Editable text = e.getText();
            // The end is checked against the current length so that a range recorded before the
            // text shrank is not used.
            if (text != null && e.pendingDeleteEnd <= text.length()) {
                int start = Selection.getSelectionStart(text);
                // With a recorded range 4..9 and the caret collapsed at 9 (or at 4), this returns
                // {4, 9}; with the caret at 6 it returns null.
                if (start == Selection.getSelectionEnd(text)
                        && (start == e.pendingDeleteStart || start == e.pendingDeleteEnd)) {
                    BaseInputConnection.removeComposingSpans(text);
                    return new int[]{e.pendingDeleteStart, e.pendingDeleteEnd};
                }
            }
        }
        return null;
    }

    public final boolean deleteRange(int[] range) {
        CodeEditorView e = editor;
        Editable text = e.getText();
        if (text == null) return false;
        // Both ends are clamped into the text. With length 10 and range {8, 15} this gives s = 8
        // and en = 10. en never falls below s, so an inverted range deletes nothing.
        int s = Math.max(0, Math.min(range[0], text.length()));
        int en = Math.max(s, Math.min(range[1], text.length()));
        BaseInputConnection.removeComposingSpans(text);
        text.delete(s, en);
        e.setSelection(s);
        // Clearing the recorded range makes it single-use, and lastDeleteTime opens the windows in
        // which setSelection and repeated deletes are swallowed.
        e.pendingDeleteEnd = -1; e.pendingDeleteStart = -1;
        e.lastDeleteTime = android.os.SystemClock.uptimeMillis();
        return true;
    }

    @Override
    public boolean setSelection(int start, int end) {
        CodeEditorView e = editor;
        // For 300 ms after deleteRange, selection requests from the IME are reported as handled
        // but not applied, so the caret that deleteRange placed stays put.
        if (android.os.SystemClock.uptimeMillis() - e.lastDeleteTime < 300) {
            return true;
        }
        return super.setSelection(start, end);
    }

    @Override
    public boolean commitText(final CharSequence text, final int newCursorPosition) {
        CodeEditorView e = editor;
        // While the completion popup shows, a committed newline accepts the suggestion instead of
        // inserting a line break.
        if (e.keyListener != null
                && e.keyListener.host.completionPopup.showing) {
            CodeCompletionPopup popup = e.keyListener.host.completionPopup;
            if (popup.showing && text != null
                    && "\n".equals(text.toString())) {
                popup.acceptCompletion();
                return true;
            }
        }
        // Any other newline skips plain insertion; composition is finished first so that the
        // editor's Enter logic works on settled text.
        if (text != null && text.toString().equals("\n")) {
            finishComposingText();
            e.handleEnter();
            return true;
        }
        // An empty commit acts as a delete only when a range is pending; otherwise it falls
        // through to the wrapped connection.
        if (text == null || text.length() == 0) {
            int[] range = getPendingDeleteRange();
            if (range != null) return deleteRange(range);
        } else {
            // The result is discarded; the call only clears composing spans when a selection
            // exists, before the committed text replaces it.
            getSelectionRange();
        }
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean performEditorAction(final int editorAction) {
        CodeEditorView e = editor;
        // An editor action only accepts a showing completion; when no popup shows, the wrapped
        // connection handles it.
        if (e.keyListener != null
                && e.keyListener.host.completionPopup.showing) {
            CodeCompletionPopup popup = e.keyListener.host.completionPopup;
            if (popup.showing) {
                popup.acceptCompletion();
                return true;
            }
        }
        return super.performEditorAction(editorAction);
    }

    @Override
    public boolean sendKeyEvent(android.view.KeyEvent event) {
        int key = event.getKeyCode();
        CodeEditorView e = editor;
        if (key == android.view.KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                // deleteKeyConsumed ties the DOWN and UP halves of one Delete press together. When
                // DOWN is swallowed, the matching UP is swallowed too, and the flag is then
                // cleared for the next press.
                e.deleteKeyConsumed = false;
                int[] range = getPendingDeleteRange();
                if (range != null) {
                    e.deleteKeyConsumed = true;
                    return deleteRange(range);
                }
                // A Delete arriving within 150 ms of deleteRange removes nothing more.
                if (android.os.SystemClock.uptimeMillis() - e.lastDeleteTime < 150) {
                    e.deleteKeyConsumed = true;
                    return true;
                }
            } else if (event.getAction() == android.view.KeyEvent.ACTION_UP
                    && e.deleteKeyConsumed) {
                e.deleteKeyConsumed = false;
                return true;
            }
        }
        // On Enter DOWN, a showing popup gets first chance through the key listener; if the
        // listener does not consume the event, the editor's Enter handling runs. Enter UP falls
        // through to the wrapped connection.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) {
            if (e.keyListener != null
                    && e.keyListener.host.completionPopup.showing
                    && e.keyListener.handleKeyEvent(
                            event.getKeyCode(), event)) {
                return true;
            }
            finishComposingText();
            e.handleEnter();
            return true;
        }
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Same order as the Delete key: the pending range first, then the 150 ms guard, then a
        // normal delete.
        int[] range = getPendingDeleteRange();
        if (range != null) return deleteRange(range);
        if (android.os.SystemClock.uptimeMillis() - editor.lastDeleteTime < 150) return true;
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // Mirrors deleteSurroundingText for lengths counted in code points.
        int[] range = getPendingDeleteRange();
        if (range != null) return deleteRange(range);
        if (android.os.SystemClock.uptimeMillis() - editor.lastDeleteTime < 150) return true;
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}
