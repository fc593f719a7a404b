package completion;

import android.view.KeyEvent;

import com.bratedex.app.CodeCompletionPopup;
import com.bratedex.app.EditorActivity;

/**
 * Hardware and IME keys for the editor while the completion popup shows: up/down move the
 * selection, Enter and Tab accept, Esc closes. Set on CodeEditorView with setCompletionController.
 */
public final class EditorKeyHandler {
    public final EditorActivity host;

    public EditorKeyHandler(EditorActivity host) {
        this.host = host;
    }

    /**
     * Returns true when the key was used by the popup; other keys, and every key while the popup
     * is closed, go on to the editor.
     */
    public final boolean handleKeyEvent(int keyCode, KeyEvent event) {
        CodeCompletionPopup popup = host.completionPopup;
        if (popup == null || !popup.showing) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                popup.moveSelection(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                popup.moveSelection(1);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_TAB:
                popup.acceptCompletion();
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                popup.dismiss();
                return true;
            default:
                return false;
        }
    }
}
