/*
 * Handles editor actions, with kind choosing both the owner's type and the behaviour. Kinds 0 and
 * 1 cast the owner to EditorActivity and any other kind casts it to MainActivity, so a mismatched
 * kind throws ClassCastException. Kind 0 accepts the visible completion and consumes the action
 * only while the popup shows. Kind 1 always runs findNext, and the default acts only on the IME
 * search action.
 */
package com.bratedex.app;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Editor action handler for the editor and main screens; kind selects the action.
public final class EditorActionListener implements TextView.OnEditorActionListener {

    public final int kind;
    public final AppCompatActivity owner;

    public EditorActionListener(AppCompatActivity activityBase, int kind) {
        this.kind = kind;
        owner = activityBase;
    }

    @Override
    public final boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        boolean consumed;
        switch(kind) {
            case 0:
                consumed = false;
                EditorActivity editor = (EditorActivity) owner;
                if (editor.completionPopup.showing) {
                    editor.completionPopup.acceptCompletion();
                    return true;
                }
                return consumed;
            case 1:
                EditorActivity findEditor = (EditorActivity) owner;
                findEditor.findNext();
                return true;
            default:
                consumed = false;
                MainActivity main = (MainActivity) owner;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Handler handler = main.uiHandler;
                    Runnable runnable = main.searchDebounceTask;
                    // Cancels the queued searchDebounceTask, so the immediate runSearch call is
                    // the only search this action triggers.
                    handler.removeCallbacks(runnable);
                    main.runSearch();
                    main.hideKeyboard();
                    return true;
                } else {
                    // Returning false for other action IDs lets them fall through to the default
                    // handling.
                    return consumed;
                }
        }
    }
}
