package com.bratedex.app;

import android.widget.Toast;

/**
 * Places the caret after formatting: on the {@code targetLine}-th non-blank line (zero-based),
 * {@code column} characters in and past any following spaces, or at the start of the last line
 * when there is no such line. Then restores the scroll position and reports completion.
 */
public final class FormatCodeTask implements Runnable {
    public final EditorActivity editor;
    public final String text;
    public final int targetLine;
    public final int column;
    public final int scrollX;
    public final int scrollY;

    public FormatCodeTask(EditorActivity editor, String text, int targetLine, int column,
                   int scrollX, int scrollY) {
        this.editor = editor;
        this.text = text;
        this.targetLine = targetLine;
        this.column = column;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    @Override
    public final void run() {
        // Blank lines are skipped and do not count towards targetLine.
        String source = text;
        int lineStart = 0;
        int currentLine = 0;
        int pos = 0;
        boolean found = false;

        while (pos <= source.length()) {
            if (pos == source.length() || source.charAt(pos) == '\n') {
                boolean blank = true;
                for (int i = lineStart; i < pos; i++) {
                    if (!Character.isWhitespace(source.charAt(i))) {
                        blank = false;
                        break;
                    }
                }
                // Whitespace-only lines move lineStart past their newline without advancing
                // currentLine.
                if (blank) {
                    lineStart = pos + 1;
                    pos++;
                    continue;
                }

                if (currentLine == targetLine) {
                    // Clamped to the line end when column is past the line. Example: line "ab"
                    // starting at 10 with column 4 gives min(14, 12) = 12.
                    int keepStart = Math.min(lineStart + column, pos);
                    if (keepStart < pos) {
                        int searchPos = keepStart;
                        // Skips spaces only, not tabs, and stops at pos, so the caret never crosses
                        // into the next line.
                        while (searchPos < pos && source.charAt(searchPos) == ' ') {
                            searchPos++;
                        }
                        pos = searchPos;
                        found = true;
                        break;
                    }
                    pos = keepStart;
                    found = true;
                    break;
                }
                currentLine++;
                lineStart = pos + 1;
            }
            pos++;
        }

        // With no matching line (targetLine too large or negative), lineStart ends at length + 1,
        // so the caret lands at the end of the text; empty text gives 0.
        int targetPos = found ? pos
                : source.length() > 0 ? Math.min(lineStart, source.length()) : 0;

        targetPos = Math.min(targetPos, source.length());
        editor.editor.setSelection(targetPos);
        // Scroll is restored after the caret moves, and bring-into-view is re-enabled only after
        // that.
        editor.restoreScroll(scrollX, scrollY);
        editor.ignoreTextChange = false;
        editor.resetSnapshotState();
        Toast.makeText(editor, "格式化完成", Toast.LENGTH_SHORT).show();
    }
}
