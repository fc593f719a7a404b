/*
 * Runs one of several editor jobs on an EditorActivity, chosen by an integer code, so a single
 * Runnable class can be posted for each of them. Most jobs call back into the activity or reset
 * its log fields. Code 3 decides whether the completion popup should list member completions, list
 * identifier completions or close. It does this by looking at the text before the cursor, the
 * daily quota for non-members and whether the cursor sits inside a comment, string or regex. Any
 * code outside 0 to 5 clears the capture-grant flag and runs the script.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Editor task posted to the UI thread; the action selects what runs.
 */
public final class EditorTaskRunnable implements Runnable {
    /**
     * Codes 0 to 5 each have their own case, and every other value falls through to the default
     * case, which runs the script.
     */
    public final int action;
    /**
     * The activity whose methods and public fields each case reads and writes.
     */
    public final EditorActivity editor;

    public EditorTaskRunnable(EditorActivity editor, int action) {
        this.action = action;
        this.editor = editor;
    }

    @Override
    public final void run() {
        int action = this.action;
        EditorActivity editor = this.editor;
        switch (action) {
            case 0:
                editor.updateCharCount();
                return;
            case 1:
                editor.resetSnapshotState();
                return;
            case 2:
                // The task can run after the activity has begun to close, so scrolling is skipped
                // once it is finishing or destroyed.
                if (editor.isFinishing() || editor.isDestroyed()) {
                    return;
                }
                editor.scrollLogsToBottom();
                return;
            case 3:
                // Completion decision. Apart from a missing popup or a pending text-change skip,
                // every path ends in either dismiss or showCompletions.
                CodeCompletionPopup autoComplete = editor.completionPopup;
                if (autoComplete == null) {
                    return;
                }
                Context context = autoComplete.context;
                boolean isMember = MembershipManager.getInstance(context).isMember();
                if (!isMember && !MembershipManager.getInstance(context).isMember()) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("bratedex_settings", 0);
                    // Locale.US keeps the day key in ASCII digits whatever the device locale is.
                    String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                    // The stored used count only applies when its stored day is today, so a new
                    // day starts again at 0. For example, a stored day from yesterday with 20 used
                    // gives 0 used.
                    int used = !today.equals(sharedPreferences.getString("completion_quota_day", "")) ? 0 : sharedPreferences.getInt("completion_quota_used", 0);
                    // Non-members have a daily quota of 20 completions
                    if (Math.max(0, 20 - used) <= 0 && autoComplete.quotaWarned) {
                        autoComplete.dismiss();
                        return;
                    }
                }
                // A pending text-change flag is used up here: this one run is skipped and the flag
                // is cleared, so the next run goes ahead.
                if (autoComplete.textChanged) {
                    autoComplete.textChanged = false;
                    return;
                }
                ActivityResultHandler inputCallback = autoComplete.activityHandle;
                // While the activity ignores text changes, the popup is closed rather than
                // updated.
                if (inputCallback != null && inputCallback.activity.ignoreTextChange) {
                    autoComplete.dismiss();
                    return;
                }
                CodeEditorView codeEditorView = autoComplete.editor;
                CharSequence text = codeEditorView.getText();
                if (text == null) {
                    autoComplete.dismiss();
                    return;
                }
                int selectionStart = codeEditorView.getSelectionStart();
                // A negative selection start means there is no cursor, so nothing can be
                // completed.
                if (selectionStart < 0) {
                    autoComplete.dismiss();
                    return;
                }
                // Walk back to the start of the identifier under the cursor
                int wordStart = selectionStart;
                // Letters, digits, '_' and '$' count as identifier characters. For "obj.fo" with
                // the cursor after "fo", wordStart stops at 'f', just after the dot.
                while (wordStart > 0) {
                    char charAt = text.charAt(wordStart - 1);
                    if (!Character.isLetterOrDigit(charAt) && charAt != '_' && charAt != '$') {
                        break;
                    }
                    wordStart--;
                }
                // Without a dot before the word, the word must not be empty, must not start with a
                // digit and must not follow '#'. After a dot, an empty word is allowed, so "obj."
                // with nothing typed can still list members.
                if (wordStart <= 0 || text.charAt(wordStart - 1) != '.') {
                    if (selectionStart == wordStart) {
                        autoComplete.dismiss();
                        return;
                    }
                    if (Character.isDigit(text.charAt(wordStart)) || wordStart > 0 && text.charAt(wordStart - 1) == '#') {
                        autoComplete.dismiss();
                        return;
                    }
                }
                String source = text.toString();
                List keywords = CodeAnalyzer.keywords;
                // No completion inside comments, strings or regex literals
                if (source != null && selectionStart > 0) {
                    // The scan walks from the start of the text up to the cursor, skipping over
                    // each comment, regex and quoted string it meets. It only closes the popup
                    // when one of them still contains the cursor.
                    int min = Math.min(source.length(), selectionStart);
                    int pos = 0;
                    while (pos < min) {
                        char ch = source.charAt(pos);
                        // A line comment runs to the newline. For "// foo" with the cursor at 6,
                        // pos reaches 6, which is not before the cursor, so the popup closes. If a
                        // newline comes before the cursor, scanning resumes at that newline.
                        if (ch == '/' && pos + 1 < min && source.charAt(pos + 1) == '/') {
                            pos += 2;
                            while (pos < min && source.charAt(pos) != '\n') {
                                pos++;
                            }
                            if (pos < selectionStart) {
                                continue;
                            }
                            autoComplete.dismiss();
                            return;
                        }
                        if (ch == '/' && pos + 1 < min && source.charAt(pos + 1) == '*') {
                            pos += 2;
                            // Runs up to and including min (the cursor), so a comment still open
                            // at the cursor is seen.
                            while (pos <= min) {
                                if (pos >= selectionStart) {
                                    autoComplete.dismiss();
                                    return;
                                }
                                if (source.charAt(pos) == '*' && pos + 1 < source.length() && source.charAt(pos + 1) == '/') {
                                    pos += 2;
                                    break;
                                }
                                pos++;
                            }
                            if (pos < selectionStart || pos >= min || source.charAt(pos - 1) == '/') {
                                continue;
                            }
                            autoComplete.dismiss();
                            return;
                        }
                        int regexEnd;
                        // A regex only counts when findRegexEnd returns an end after pos. The
                        // cursor is inside it when pos < selectionStart <= regexEnd. Otherwise the
                        // scan jumps to regexEnd.
                        if (ch == '/' && CodeAnalyzer.isRegexStart(pos, source) && (regexEnd = CodeAnalyzer.findRegexEnd(pos, source.length(), source)) > pos) {
                            if (selectionStart <= pos || selectionStart > regexEnd) {
                                pos = regexEnd;
                                continue;
                            }
                            autoComplete.dismiss();
                            return;
                        }
                        // Single, double and back quotes each start a string that ends at the same
                        // quote character.
                        if (ch == '\'' || ch == '\"' || ch == '`') {
                            int quoteEnd = pos + 1;
                            // As for block comments: a string still open at the cursor dismisses.
                            while (quoteEnd <= min) {
                                if (quoteEnd >= selectionStart) {
                                    autoComplete.dismiss();
                                    return;
                                } else if (source.charAt(quoteEnd) == '\\') {
                                    // A backslash skips itself and the escaped character, so an
                                    // escaped quote does not end the string.
                                    quoteEnd += 2;
                                } else if (source.charAt(quoteEnd) == ch || (ch != '`' && source.charAt(quoteEnd) == '\n')) {
                                    break;
                                } else {
                                    quoteEnd++;
                                }
                            }
                            // Scanning resumes just after the closing quote or newline.
                            pos = quoteEnd + 1;
                        } else {
                            pos++;
                        }
                    }
                }
                // The typed part of the word, from wordStart to the cursor. It may be empty in the
                // member branch.
                String prefix = source.substring(wordStart, selectionStart);
                if (wordStart > 0 && source.charAt(wordStart - 1) == '.') {
                    List members = null;
                    try {
                        // The receiver text passed on runs from the chain start up to, but not
                        // including, the dot. A chain start that is negative or not before the dot
                        // gives no members.
                        int findChainStart = CodeAnalyzer.findChainStart(wordStart - 1, source);
                        if (findChainStart >= 0 && findChainStart < wordStart - 1) {
                            members = CodeAnalyzer.memberCompletions(source.substring(findChainStart, wordStart - 1), prefix, wordStart - 1, source);
                        }
                    } catch (Exception ignored) {
                    }
                    // A failure inside the analysis is treated the same as having no members: the
                    // popup closes.
                    if (members == null || members.isEmpty()) {
                        autoComplete.dismiss();
                        return;
                    }
                    // The popup records the range of the typed prefix before it shows the list.
                    autoComplete.replaceStart = wordStart;
                    autoComplete.replaceEnd = selectionStart;
                    autoComplete.showCompletions(members);
                    return;
                }
                // The identifier branch needs at least one typed character, one that is not a
                // digit, and no '#' directly before the word.
                if (prefix.length() < 1) {
                    autoComplete.dismiss();
                    return;
                }
                if (Character.isDigit(prefix.charAt(0))) {
                    autoComplete.dismiss();
                    return;
                }
                if (wordStart > 0 && source.charAt(wordStart - 1) == '#') {
                    autoComplete.dismiss();
                    return;
                }
                List identifierCompletions;
                try {
                    // Any exception from the analysis closes the popup rather than propagating.
                    identifierCompletions = CodeAnalyzer.identifierCompletions(prefix, source, selectionStart);
                } catch (Exception ignored) {
                    autoComplete.dismiss();
                    return;
                }
                if (identifierCompletions.isEmpty()) {
                    autoComplete.dismiss();
                    return;
                }
                autoComplete.replaceStart = wordStart;
                autoComplete.replaceEnd = selectionStart;
                autoComplete.showCompletions(identifierCompletions);
                return;
            case 4:
                // Scrolls the log view to its bottom. If the view is not a ScrollView, nothing
                // happens.
                View view = editor.logScroll;
                if (view instanceof ScrollView) {
                    ((ScrollView) view).fullScroll(View.FOCUS_DOWN);
                    return;
                }
                return;
            case 5:
                // Clears the shown log text and resets the log counters before the badge is
                // redrawn.
                TextView textView = editor.logText;
                if (textView != null) {
                    textView.setText("");
                }
                // Resetting lastLogSeq to 0 lets the next entry of any time pass the newer-than
                // check in the log callback.
                editor.lastLogSeq = 0L;
                // Resetting logCount restarts the 500-line limit that the log callback checks.
                editor.logCount = 0;
                editor.logsStale = false;
                editor.unreadLogCount = 0;
                editor.refreshLogBadge();
                return;
            default:
                // runAfterCaptureGrant is cleared before the run, so a later grant does not run the
                // script again.
                editor.runAfterCaptureGrant = false;
                editor.runScript();
                return;
        }
    }
}
