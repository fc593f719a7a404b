/*
 * Runs one of many small jobs, chosen by an integer code. The target and payload are cast to the
 * types that this code expects. A mismatch throws ClassCastException. The jobs cover toasts,
 * account logout after an expired login, editor find and layout waits, log delivery and display,
 * soft-keyboard display, screen-recorder EGL teardown, syntax recoloring and WebView loading. Most
 * cases act at once on the thread they are posted to. The default case measures the WebView cache
 * size and then posts a CacheSizeUpdater to the UI thread to show it.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.EGL14;
import android.os.SystemClock;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * UI task with a target and a payload; the action selects what runs.
 */
public final class UiTaskRunnable implements Runnable {
    public final int action;
    /**
     * The object acted on. Its type depends on the action.
     */
    public final Object target;
    /**
     * The value for the action, such as a message, view, file or task. Its type depends on the
     * action.
     */
    public final Object payload;

    public UiTaskRunnable(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only used by the default case. It stays 0 if measuring fails, so the view then shows "0
        // B".
        long cacheSize = 0;
        switch (action) {
            case 0:
                ScriptEngine.Bridge.showToast((ScriptEngine.Bridge) target, (String) payload);
                return;
            case 1:
                MultiCallbackHandler multiCallbackHandler = (MultiCallbackHandler) target;
                BrateDexApp brateDexApp = (BrateDexApp) multiCallbackHandler.target;
                brateDexApp.getClass();
                // Removes the stored phone and token from the account preferences, then refreshes
                // the current screen if it is a profile or membership screen.
                AccountManager.getInstance(brateDexApp).prefs.edit().remove("account_phone").remove("account_token").apply();
                Activity current = BrateDexApp.currentActivity;
                if (current instanceof ProfileActivity) {
                    ((ProfileActivity) current).refreshUi();
                } else if (current instanceof MembershipActivity) {
                    ((MembershipActivity) current).refreshPlanUi();
                }
                // Show the expired-login toast at most once every 5 seconds
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (elapsedRealtime - brateDexApp.lastExpiryToastTime >= 5000) {
                    // lastExpiryToastTime is the last toast time. For example, expiries at 10000
                    // and 13000 ms show one toast, and one at 15000 ms shows another, each for
                    // Toast.LENGTH_LONG.
                    brateDexApp.lastExpiryToastTime = elapsedRealtime;
                    Toast.makeText(brateDexApp, "登录状态已失效，请重新登录", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            case 2:
                ((LinearLayout) target).setBackground((Drawable) payload);
                return;
            case 3:
                DeviceService deviceService = (DeviceService) target;
                String message = (String) payload;
                deviceService.getClass();
                // A toast failure is logged instead of propagating.
                try {
                    Toast.makeText(deviceService, message, Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    AppLogger appLogger = AppLogger.getInstance();
                    LogUtils.logException(e, new StringBuilder("Toast 失败: "), appLogger);
                    return;
                }
            case 4:
                EditorActivity editorActivity = (EditorActivity) target;
                String findText = (String) payload;
                // The find text is not applied once the activity is closing or has no find input.
                if (editorActivity.isFinishing() || editorActivity.isDestroyed() || editorActivity.findInput == null) {
                    return;
                }
                editorActivity.findInput.setText(findText);
                return;
            case 5:
                EditorActivity layoutEditor = (EditorActivity) target;
                Runnable task = (Runnable) payload;
                if (layoutEditor.isFinishing() || layoutEditor.isDestroyed()) {
                    return;
                }
                // When the editor has no width or no text layout yet, the task is handed to a
                // LayoutListener on the view tree rather than run now.
                if (layoutEditor.editor.getWidth() <= 0 || layoutEditor.editor.getLayout() == null) {
                    layoutEditor.editor.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(layoutEditor, task));
                    return;
                } else {
                    task.run();
                    return;
                }
            case 6:
                EditorActivity logEditor = (EditorActivity) target;
                LogEntry logEntry = (LogEntry) payload;
                // The pending flag is cleared before any early return, so it never stays set after
                // this task has run.
                logEditor.logUpdatePending = false;
                if (logEditor.isFinishing() || logEditor.isDestroyed() || logEditor.logText == null) {
                    return;
                }
                long entryTime = logEntry.sequence;
                // A sequence of 0 always passes; otherwise only entries newer than the last shown
                // one are appended.
                if (entryTime == 0 || entryTime > logEditor.lastLogSeq) {
                    logEditor.lastLogSeq = entryTime;
                    if (!logEditor.logsVisible) {
                        // While the logs are hidden, the line is not appended, and the log is only
                        // marked stale.
                        logEditor.logsStale = true;
                    } else {
                        String line = new StringBuilder("[").append(AppLogger.formatTimestamp(logEntry.time)).append("] ").append(logEntry.label).append(" ").append(logEntry.message).append("\n").toString();
                        View view = logEditor.logScroll;
                        View child;
                        // Keep following the log only when it is already scrolled to (near) the bottom
                        boolean atBottom = !(view instanceof ScrollView) || (child = ((ScrollView) view).getChildAt(0)) == null || view.getHeight() + ((ScrollView) view).getScrollY() >= child.getBottom() - ((int) (24.0f * logEditor.getResources().getDisplayMetrics().density));
                        logEditor.logText.append(line);
                        int count = logEditor.logCount + 1;
                        logEditor.logCount = count;
                        // Past 500 appended lines, refreshLogs is called instead of scrolling.
                        if (count > 500) {
                            logEditor.refreshLogs();
                        } else if (atBottom) {
                            logEditor.scrollLogsToBottom();
                        }
                    }
                }
                if (logEditor.logsVisible) {
                    return;
                }
                // While the logs are hidden, each delivered entry adds one to the unread badge,
                // including entries that failed the sequence check.
                logEditor.unreadLogCount++;
                logEditor.refreshLogBadge();
                return;
            case 7:
                FloatingControlService floatingControlService = (FloatingControlService) target;
                File savedFile = (File) payload;
                floatingControlService.getClass();
                Toast.makeText(floatingControlService, "截图已保存: " + savedFile.getName(), Toast.LENGTH_SHORT).show();
                return;
            case 8:
                FloatingControlService failedService = (FloatingControlService) target;
                Throwable error = (Exception) payload;
                failedService.getClass();
                Toast.makeText(failedService, "保存失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            case 9:
                AppLogger logger = (AppLogger) target;
                LogEntry entry = (LogEntry) payload;
                // The listener list's monitor is held while each listener is told about the entry,
                // in list order.
                synchronized (logger.listeners) {
                    for (LogListener listener : (ArrayList<LogListener>) logger.listeners) {
                        listener.onLogEntryAdded(entry);
                    }
                }
                return;
            case 10:
                MainActivity mainActivity = (MainActivity) target;
                ((InputMethodManager) payload).showSoftInput(mainActivity.searchInput, InputMethodManager.SHOW_IMPLICIT);
                return;
            case 11:
                MainActivity listActivity = (MainActivity) target;
                // A task for an older highlight does nothing once a different id has become
                // highlighted.
                if (!((String) payload).equals(listActivity.highlightedId)) {
                    return;
                }
                listActivity.highlightedId = null;
                ScriptListAdapter adapter = listActivity.scriptAdapter;
                // The adapter is only redrawn when a selection was actually cleared.
                if (adapter.selectedId == null) {
                    return;
                }
                adapter.selectedId = null;
                adapter.notifyDataSetChanged();
                return;
            case 12:
                MembershipActivity membershipActivity = (MembershipActivity) target;
                EditText editText = (EditText) payload;
                membershipActivity.getClass();
                editText.requestFocus();
                // getSystemService can return null, so the keyboard is only requested when a
                // manager exists.
                InputMethodManager inputMethodManager = (InputMethodManager) membershipActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                return;
            case 13:
                ScreenRecorder screenRecorder = (ScreenRecorder) target;
                CountDownLatch countDownLatch = (CountDownLatch) payload;
                screenRecorder.getClass();
                try {
                    if (screenRecorder.eglInitialized) {
                        // Detaching the context from the thread comes first, then the surface and
                        // context are destroyed and the display is terminated, in that order.
                        EGL14.eglMakeCurrent(screenRecorder.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                        if (screenRecorder.eglSurface != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(screenRecorder.eglDisplay, screenRecorder.eglSurface);
                        }
                        if (screenRecorder.eglContext != EGL14.EGL_NO_CONTEXT) {
                            EGL14.eglDestroyContext(screenRecorder.eglDisplay, screenRecorder.eglContext);
                        }
                        if (screenRecorder.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                            EGL14.eglTerminate(screenRecorder.eglDisplay);
                        }
                    }
                    // The texture and surfaces are released and set to null even when EGL was
                    // never initialized.
                    if (screenRecorder.surfaceTexture != null) {
                        screenRecorder.surfaceTexture.release();
                        screenRecorder.surfaceTexture = null;
                    }
                    if (screenRecorder.cfrSurface != null) {
                        screenRecorder.cfrSurface.release();
                        screenRecorder.cfrSurface = null;
                    }
                    if (screenRecorder.regionSurface != null) {
                        screenRecorder.regionSurface.release();
                        screenRecorder.regionSurface = null;
                    }
                    screenRecorder.eglInitialized = false;
                } catch (Exception ignored) {
                }
                // The latch is counted down after the try, so a waiting thread is released even if
                // teardown throws.
                countDownLatch.countDown();
                return;
            case 14:
                ScriptEngine.dispatch((ScriptEngine) target, (Runnable) payload);
                return;
            case 15:
                h4.DetectorCallback callback = (h4.DetectorCallback) target;
                String toastText = (String) payload;
                // The callback's screen is cast to SettingsActivity and used as the toast context.
                Toast.makeText((SettingsActivity) callback.screen, toastText, Toast.LENGTH_LONG).show();
                return;
            case 16:
                SyntaxHighlighter host = (SyntaxHighlighter) target;
                EditText source = (EditText) payload;
                // updating is true only while recoloring runs and is reset in finally; a call
                // that arrives meanwhile is skipped.
                if (host.updating) {
                    return;
                }
                // Recoloring is skipped when the field has no text.
                Editable text = source.getText();
                if (text == null) {
                    return;
                }
                EditText editorText = host.editor;
                // Set only after the null check, and the finally block clears it on every exit
                // from the try.
                host.updating = true;
                try {
                    // The selection is saved so it can be put back if changing spans moves it.
                    int selectionStart = editorText.getSelectionStart();
                    int selectionEnd = editorText.getSelectionEnd();
                    String content = text.toString();
                    int length = content.length();
                    // All foreground color spans are removed first, so each pass colors from a
                    // clean state.
                    ForegroundColorSpan[] spans = text.getSpans(0, length, ForegroundColorSpan.class);
                    if (spans != null) {
                        for (ForegroundColorSpan span : spans) {
                            text.removeSpan(span);
                        }
                    }
                    // Re-color strings, comments, numbers, keywords and API names
                    int pos = 0;
                    while (pos < length) {
                        char ch = content.charAt(pos);
                        int end;
                        if (ch == '\'' || ch == '\"') {
                            // String ends come from findStringEnd. The span covers the quote
                            // through the end it returns.
                            end = SyntaxHighlighter.findStringEnd(content, pos, ch);
                            SyntaxHighlighter.applyColor(text, pos, end, -3239560);
                        } else if (ch == '/' && pos + 1 < length && content.charAt(pos + 1) == '*') {
                            end = content.indexOf("*/", pos + 2);
                            if (end >= 0 && end > pos) {
                                end += 2;
                            } else {
                                end = length;
                            }
                            SyntaxHighlighter.applyColor(text, pos, end, -9791147);
                        } else if (ch == '/' && pos + 1 < length && content.charAt(pos + 1) == '/') {
                            // A line comment is colored up to the newline, or to the
                            // end of the text.
                            end = content.indexOf('\n', pos);
                            if (end < 0) {
                                end = length;
                            }
                            SyntaxHighlighter.applyColor(text, pos, end, -9791147);
                        } else if (Character.isLetter(ch) || ch == '_') {
                            // An identifier runs over letters, digits and '_'. Only keywords and
                            // API names get a color; other words are skipped whole.
                            end = pos;
                            while (end < length && (Character.isLetterOrDigit(content.charAt(end)) || content.charAt(end) == '_')) {
                                end++;
                            }
                            String word = content.substring(pos, end);
                            if (SyntaxHighlighter.KEYWORDS.contains(word)) {
                                SyntaxHighlighter.applyColor(text, pos, end, -3832128);
                            } else if (SyntaxHighlighter.API_NAMES.contains(word)) {
                                SyntaxHighlighter.applyColor(text, pos, end, -11550209);
                            }
                        } else if (Character.isDigit(ch) || (ch == '.' && pos + 1 < length && Character.isDigit(content.charAt(pos + 1)))) {
                            // "0x" or "0X" followed by hex digits forms one token.
                            if (ch == '0' && pos + 1 < length && (content.charAt(pos + 1) == 'x' || content.charAt(pos + 1) == 'X')) {
                                end = pos + 2;
                                while (end < length && SyntaxHighlighter.isHexDigit(content.charAt(end))) {
                                    end++;
                                }
                            } else {
                                end = pos;
                                // Digits and dots, then an optional exponent. For example,
                                // "1.5e-3" stops at 3 after "1.5", skips "e-" to reach 5, then
                                // takes the digit to end at 6.
                                while (end < length && (Character.isDigit(content.charAt(end)) || content.charAt(end) == '.')) {
                                    end++;
                                }
                                if (end < length && (content.charAt(end) == 'e' || content.charAt(end) == 'E')) {
                                    int next = end + 1;
                                    if (next < length && (content.charAt(next) == '+' || content.charAt(next) == '-')) {
                                        end += 2;
                                    } else {
                                        end = next;
                                    }
                                    while (end < length && Character.isDigit(content.charAt(end))) {
                                        end++;
                                    }
                                }
                            }
                            SyntaxHighlighter.applyColor(text, pos, end, -4862296);
                        } else {
                            // Any other character is skipped on its own.
                            pos++;
                            continue;
                        }
                        // The scan resumes at the token's end. A line comment ends at its newline,
                        // which the next step then skips.
                        pos = end;
                    }
                    if (selectionStart >= 0 && selectionEnd >= 0) {
                        if (editorText.getSelectionStart() == selectionStart && editorText.getSelectionEnd() == selectionEnd) {
                            return;
                        }
                        int newLength = editorText.getText().length();
                        // The saved selection is restored, clamped to the current length, so it
                        // never points past the text.
                        editorText.setSelection(Math.min(selectionStart, newLength), Math.min(selectionEnd, newLength));
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                } finally {
                    host.updating = false;
                }
            case 17:
                WebViewActivity webViewActivity = (WebViewActivity) target;
                EditText input = (EditText) payload;
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                InputMethodManager webInputManager = (InputMethodManager) webViewActivity.getSystemService("input_method");
                if (webInputManager != null) {
                    webInputManager.showSoftInput(input, 0);
                    return;
                }
                return;
            case 18:
                WebViewActivity loadingActivity = (WebViewActivity) target;
                String url = (String) payload;
                // 8 is View.GONE. The progress bar is hidden and set to determinate before the URL
                // loads.
                loadingActivity.progressBar.setVisibility(8);
                loadingActivity.progressBar.setIndeterminate(false);
                loadingActivity.webView.loadUrl(url);
                return;
            default:
                WebViewActivity cacheActivity = (WebViewActivity) target;
                TextView textView = (TextView) payload;
                cacheActivity.getClass();
                try {
                    // The size covers the "WebView" folder inside the app cache directory.
                    cacheSize = WebViewActivity.directorySize(new File(cacheActivity.getCacheDir(), "WebView"));
                } catch (Exception ignored) {
                }
                // The result is posted back through runOnUiThread, so the TextView is updated on
                // the UI thread.
                cacheActivity.runOnUiThread(new CacheSizeUpdater(cacheActivity, textView, cacheSize));
                return;
        }
    }
}
