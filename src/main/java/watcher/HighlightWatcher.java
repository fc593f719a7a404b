package watcher;

import android.text.Editable;
import android.text.TextWatcher;

import com.bratedex.app.SyntaxHighlighter;

/**
 * Drives the editor's SyntaxHighlighter: each text change re-posts the highlighter's task, so a
 * burst of typing is coloured once, delayMs after the last key.
 */
public final class HighlightWatcher implements TextWatcher {
    public final int delayMs;
    public final SyntaxHighlighter highlighter;

    public HighlightWatcher(int delayMs, SyntaxHighlighter highlighter) {
        this.delayMs = delayMs;
        this.highlighter = highlighter;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        SyntaxHighlighter h = highlighter;
        h.editor.removeCallbacks(h.highlightTask);
        h.editor.postDelayed(h.highlightTask, delayMs);
    }
}
