package com.bratedex.app;

import android.widget.Toast;

/**
 * Places the caret after formatting: on the {@code targetLine}-th non-blank line (zero-based),
 * {@code indent} characters in and past any following spaces, or at the start of the last line
 * when there is no such line. Then restores the scroll position and reports completion.
 */
public final class FormatCodeTask implements Runnable {
    public final EditorActivity editor;
    public final String text;
    public final int targetLine;
    public final int indent;
    public final int selectionStart;
    public final int selectionEnd;

    public FormatCodeTask(EditorActivity editor, String text, int targetLine, int indent,
                   int selectionStart, int selectionEnd) {
        this.editor = editor;
        this.text = text;
        this.targetLine = targetLine;
        this.indent = indent;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    @Override
    public final void run() {
        // Blank lines are skipped and do not count towards targetLine.
        String source = text;
        int lineStart = 0;
        int currentLine = 0;
        int ip = 0;
        boolean found = false;

        while (ip <= source.length()) {
            if (ip == source.length() || source.charAt(ip) == '\n') {
                boolean blank = true;
                for (int i = lineStart; i < ip; i++) {
                    if (!Character.isWhitespace(source.charAt(i))) {
                        blank = false;
                        break;
                    }
                }
                // Whitespace-only lines move lineStart past their newline without advancing
                // currentLine.
                if (blank) {
                    lineStart = ip + 1;
                    ip++;
                    continue;
                }

                if (currentLine == targetLine) {
                    // Clamped to the line end when indent is longer than the line. Example: line
                    // "ab" starting at 10 with indent 4 gives min(14, 12) = 12.
                    int keepStart = Math.min(lineStart + indent, ip);
                    if (keepStart < ip) {
                        int searchPos = keepStart;
                        // Skips spaces only, not tabs, and stops at ip, so the caret never crosses
                        // into the next line.
                        while (searchPos < ip && source.charAt(searchPos) == ' ') {
                            searchPos++;
                        }
                        ip = searchPos;
                        found = true;
                        break;
                    }
                    ip = keepStart;
                    found = true;
                    break;
                }
                currentLine++;
                lineStart = ip + 1;
            }
            ip++;
        }

        // With no matching line (targetLine too large or negative), lineStart ends at length + 1,
        // so the caret lands at the end of the text; empty text gives 0.
        int targetPos = found ? ip
                : source.length() > 0 ? Math.min(lineStart, source.length()) : 0;

        targetPos = Math.min(targetPos, source.length());
        editor.editor.setSelection(targetPos);
        // Scroll is restored after the caret moves, and bring-into-view is re-enabled only after
        // that.
        editor.restoreScroll(selectionStart, selectionEnd);
        editor.ignoreTextChange = false;
        editor.startNewUndoStep();
        Toast.makeText(editor, "格式化完成", Toast.LENGTH_SHORT).show();
    }
}
