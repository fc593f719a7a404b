/*
 * Hosts the code editor for one stored script, chosen by the "script_id" intent extra. onCreate
 * loads the script's source and name from ScriptRepository and wires up syntax highlighting, code
 * completion, a find/replace bar, a snippet sidebar, a symbol bar, an image panel and a log panel,
 * adding the text watchers only after the initial text is set. Undo and redo swap whole-text
 * snapshots between two stacks, then restore the caret and scroll in a posted task after setText.
 * formatCode re-indents the script in one pass and keeps the caret on the same non-blank line.
 * AppLogger entries reach the log panel through a listener that is attached in onResume and
 * detached in onPause and onDestroy. runScript checks a daily free quota and a concurrency limit
 * before handing the source to DeviceService.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import completion.EditorKeyHandler;
import app.core.PaywallDialog;
import watcher.HighlightWatcher;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements LogListener so AppLogger can call onLogEntryAdded, and ImagePanelHost so the image
 * panel can call back into this activity.
 */
public class EditorActivity extends AppCompatActivity implements ImagePanelHost, LogListener {
    /**
     * Index-aligned with AI_APP_NAMES: the label at position i belongs to the package at position
     * i. appLabelForPackage relies on this pairing.
     */
    public static final String[] AI_APP_PACKAGES = {"com.deepseek.chat", "com.moonshot.kimichat", "com.larus.nova", "com.aliyun.tongyi", "com.tencent.hunyuan.app.chat", "com.openai.chatgpt"};
    /**
     * Display labels for the packages in AI_APP_PACKAGES, in the same order; the two arrays must
     * keep the same length and order.
     */
    public static final String[] AI_APP_NAMES = {"DeepSeek", "Kimi", "豆包", "千问", "元宝", "ChatGPT"};
    /**
     * Each row is {chip label, text to insert}. A row whose label is "__CAT__" starts a category,
     * and its second element is the header text. onCreate builds one header and one FlowLayout per
     * category and adds the rows that follow it as chips, so any chip row placed before the first
     * "__CAT__" row would be skipped because no row container exists yet.
     */
    public static final String[][] SNIPPET_CATALOG = {new String[]{"__CAT__", "基础操作"}, new String[]{"click(x,y)", "click(540, 1000);"}, new String[]{"longClick", "longClick(540, 1000);"}, new String[]{"swipe", "swipe(540, 1500, 540, 500, 300);"}, new String[]{"sleep", "sleep(1000);"}, new String[]{"scrollDown", "scrollDown();"}, new String[]{"scrollUp", "scrollUp();"}, new String[]{"back", "back();"}, new String[]{"__CAT__", "应用控制"}, new String[]{"launchApp", "launchApp('com.tencent.mm');"}, new String[]{"openScheme", "openScheme('weixin://dl/scan');"}, new String[]{"__CAT__", "脚本互调"}, new String[]{"runScript", "var r = runScript('脚本名');\nif (r.ok) log(r.value);"}, new String[]{"runScriptArgs", "var r = runScriptArgs('脚本名', {\n    key: 'value'\n});\nif (r.ok) log(r.value);"}, new String[]{"getScriptArg", "var val = getScriptArg('key');\nif (val !== undefined) log(val);"}, new String[]{"__CAT__", "输入 & 提示"}, new String[]{"inputText", "inputText('内容');"}, new String[]{"toast", "toast('消息');"}, new String[]{"log", "log('日志');"}, new String[]{"__CAT__", "UI 查找"}, new String[]{"text", "text('文字').findOne(3000);"}, new String[]{"id", "id('res_id').findOne(3000);"}, new String[]{"desc", "desc('描述').findOne(3000);"}, new String[]{"className", "className('Button').find();"}, new String[]{"__CAT__", "屏幕 & 图色"}, new String[]{"captureScreen", "captureScreen();"}, new String[]{"findImage", "var fg = findImage('img.png', 0.8);\nif (fg) {\n    click(fg.x, fg.y);\n}"}, new String[]{"findColor", "var fc = findColor('#FF0000', 16);\nif (fc) {\n    click(fc.x, fc.y);\n}"}, new String[]{"__CAT__", "OCR 文字识别"}, new String[]{"ocr", "var text = ocr();\nlog('识别结果: ' + text);"}, new String[]{"ocrRegion", "var text = ocrRegion(0, 0, 500, 100);\nlog('区域识别: ' + text);"}, new String[]{"ocr+判断", "var text = ocr();\nif (text.indexOf('签到') !== -1) {\n    toast('检测到签到');\n}"}, new String[]{"ocr读数字", "var text = ocrRegion(0, 0, 180, 150);\nvar num = parseInt(text.replace(/[^0-9]/g, ''));\nlog('纯数字: ' + num);\nlog('原文本: ' + text);"}, new String[]{"__CAT__", "网络请求"}, new String[]{"httpGet", "var r = httpGet('https://baidu.com');\nif (r.ok) log(r.body);"}, new String[]{"httpPost", "var r = httpPost(\n  'https://baidu.com',\n  JSON.stringify({ key: 'value' }),\n  { 'Content-Type': 'application/json' }\n);\nif (r.ok) log(r.body);"}, new String[]{"httpReq", "var r = httpReq({\n  url: 'https://baidu.com',\n  method: 'POST',\n  body: JSON.stringify({ key: 'value' }),\n  headers: { 'Content-Type': 'application/json' }\n});\nif (r.ok) log(r.body);"}, new String[]{"__CAT__", "反检测"}, new String[]{"safeClick", "safeClick(540, 1000, 6);"}, new String[]{"safeLongClick", "safeLongClick(540, 1000, 6);"}, new String[]{"smartSwipe", "smartSwipe(540, 1500, 540, 500, 300);"}, new String[]{"safeSleep", "safeSleep(800, 1200);"}, new String[]{"random", "randomBetween(1, 100);"}, new String[]{"__CAT__", "流程控制"}, new String[]{"if", "if (condition) {\n    \n}"}, new String[]{"if-else", "if (condition) {\n    \n} else {\n    \n}"}, new String[]{"for", "for (var i = 0; i < n; i++) {\n    \n}"}, new String[]{"while", "while (condition) {\n    \n}"}, new String[]{"break", "break;"}, new String[]{"continue", "continue;"}, new String[]{"function", "function name() {\n    \n}"}, new String[]{"var", "var x = ;"}, new String[]{"return", "return ;"}};
    /**
     * Each row is {label, inserted text}. A null insert marks the four arrow keys, which insert no
     * text, and "sep" rows are dividers. rebuildSymbolBar drops both kinds when it ranks symbols.
     * The quote rows insert a pair of characters, for example "''" for the single quote.
     */
    public static final String[][] SYMBOL_CATALOG = {new String[]{"←", null}, new String[]{"→", null}, new String[]{"↑", null}, new String[]{"↓", null}, new String[]{"sep", null}, new String[]{"+", "+"}, new String[]{"-", "-"}, new String[]{"*", "*"}, new String[]{"/", "/"}, new String[]{"sep", null}, new String[]{";", ";"}, new String[]{",", ","}, new String[]{"'", "''"}, new String[]{"\"", "\"\""}, new String[]{"\\", "\\"}, new String[]{"\\n", "\\n"}, new String[]{"sep", null}, new String[]{"=", "="}, new String[]{"!", "!"}, new String[]{"<", "<"}, new String[]{">", ">"}, new String[]{"&&", "&&"}, new String[]{"||", "||"}, new String[]{"sep", null}, new String[]{"(", "("}, new String[]{")", ")"}, new String[]{"{", "{"}, new String[]{"}", "}"}, new String[]{"[", "["}, new String[]{"]", "]"}};
    /**
     * Each row begins with a group title, followed by symbol labels that match labels in
     * SYMBOL_CATALOG.
     */
    public static final String[][] SYMBOL_GROUPS = {new String[]{"运算", "+", "-", "*", "/"}, new String[]{"标点", ";", ",", "'", "\"", "\\", "\\n"}, new String[]{"比较", "=", "!", "<", ">", "&&", "||"}, new String[]{"括号", "(", ")", "{", "}", "[", "]"}};
    /**
     * The order SymbolUsageComparator gives symbols of equal use count; others come after.
     */
    public static final String[] TIE_BREAK_SYMBOLS = {"\"", "'", "(", ")", ";", ",", "{", "}"};
    // Words after which a '/' starts a regex literal rather than a division
    public static final HashSet<String> JS_KEYWORDS_BEFORE_EXPRESSION = new HashSet<>(Arrays.asList(new String[]{"return", "typeof", "instanceof", "in",
            "of", "new", "delete", "void", "throw", "case", "do", "else", "yield", "await"}));

    public View logScroll;
    public View imagePanel;
    public View logPanel;
    public View snippetPanel;
    public View snippetDragHandle;
    public View snippetDragGrip;
    public ScriptRepository scriptManager;
    public String scriptId;
    public TextView logBadge;
    public RecyclerView imageRecycler;
    public ImageGridAdapter imageAdapter;
    public TextView noImagesText;
    public ActivityResultLauncher<Intent> imageImportLauncher;
    public ActivityResultLauncher<Intent> captureGrantLauncher;
    public ActivityResultLauncher<Intent> imageEditLauncher;
    public ActivityResultLauncher<Intent> screenshotAnalyzerLauncher;
    public SyntaxHighlighter highlighter;
    /**
     * Time of the last edit; resetSnapshotState sets it back to 0 together with lastSnapshotTime.
     */
    public long lastEditTime;
    public long lastSnapshotTime;
    public View findBar;
    public EditText findInput;
    public EditText replaceInput;
    public TextView findCountText;
    public CodeCompletionPopup completionPopup;
    public View symbolBar;
    public PopupWindow symbolPopup;
    public TextView moreSymbolsButton;
    public CodeEditorView editor;
    public TextView charCountText;
    public TextView logText;
    /**
     * Empty means untitled. Every place that shows or saves the name falls back to "未命名脚本".
     */
    public String scriptName = "";
    public boolean snippetsVisible = false;
    public int snippetSidebarWidth = 0;
    public boolean logsVisible = false;
    public int unreadLogCount = 0;
    public boolean imagePanelVisible = false;
    public boolean wordWrapEnabled = false;
    /**
     * Kept in step with the text by updateModifiedState. It decides whether confirmExit asks
     * before leaving.
     */
    public boolean modified = false;
    /**
     * Source text as last loaded or saved; updateModifiedState compares the editor against it.
     */
    public String savedContent = "";
    /**
     * Name as last loaded or saved. Renaming alone also counts as a modification.
     */
    public String savedName = "";
    public boolean runAfterCaptureGrant = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Whole-text snapshots; push and pop both work on the head, so the most recent state comes
     * back first. undo moves an entry from here to redoStack, and redo moves it back.
     */
    public final ArrayDeque<UndoState> undoStack = new ArrayDeque<>();
    public final ArrayDeque<UndoState> redoStack = new ArrayDeque<>();
    /**
     * Raised by undo, redo and formatCode just before they replace the whole text with setText.
     */
    public boolean ignoreTextChange = false;
    /**
     * Each entry is a {start, end} pair of character offsets into the editor text, with end
     * exclusive, in ascending order because findAll scans from left to right.
     */
    public final ArrayList<int[]> findMatches = new ArrayList<>();
    /**
     * Index into findMatches of the selected match; -1 when there is none.
     */
    public int currentMatchIndex = -1;
    public String findQuery = "";
    public boolean findBarVisible = false;
    /**
     * Handler on the main looper that carries completionTask. onPause and onDestroy remove the
     * task so that it cannot run after the screen is gone.
     */
    public final Handler completionHandler = new Handler(Looper.getMainLooper());
    public final EditorTaskRunnable completionTask = new EditorTaskRunnable(this, 3);
    public long symbolPopupDismissTime = 0L;
    /**
     * The sequence of the newest log entry already seen, and 0 when the log was empty.
     */
    public long lastLogSeq = 0L;
    /**
     * Number of entries shown the last time the visible log panel was rebuilt.
     */
    public int logCount = 0;
    /**
     * True when entries were counted while the panel was hidden, so the text view is out of date.
     * setLogsVisible(true) rebuilds the text when this is set.
     */
    public boolean logsStale = false;
    /**
     * False until refreshLogs has run once. The first hidden-panel pass only records the newest
     * sequence and does not raise the badge.
     */
    public boolean logsPrimed = false;
    /**
     * Lets only one UI refresh task be queued by onLogEntryAdded at a time.
     */
    public boolean logUpdatePending = false;
    /**
     * True only during the refreshLogs call in onResume. onLogEntryAdded ignores entries while it
     * is set.
     */
    public boolean resuming = false;

    /**
     * Four spaces per nesting level. For example, depth 2 gives eight spaces, and depth 0 or a
     * negative depth gives an empty string.
     */
    public static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("    ");
        }
        return sb.toString();
    }

    /**
     * Static helper that takes the activity explicitly. It tints the sidebar grip one color while
     * dragging and another at rest, and does nothing when the layout has no grip view. The
     * dragging color is the same value onPrepareOptionsMenu uses for the snippets icon while the
     * sidebar is open.
     */
    public static void setDragGripTint(EditorActivity activity, boolean dragging) {
        View view = activity.snippetDragGrip;
        if (view != null) {
            int color;
            if (dragging) {
                color = -11751600;
            } else {
                color = -7697770;
            }
            view.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Linear search through the six known packages. A match returns the paired label. An unknown
     * package, or null (equals never matches null), falls through to the generic "AI 应用".
     */
    public static String appLabelForPackage(String packageName) {
        int i;
        for (i = 0; i < 6; i++) {
            if (AI_APP_PACKAGES[i].equals(packageName)) {
                if (i < 6) {
                    return AI_APP_NAMES[i];
                }
                return "AI 应用";
            }
        }
        return "AI 应用";
    }

    /**
     * Gatekeeps and starts a run of the current editor text. For non-members, today's count is
     * read from "run_quota_used" only when "run_quota_day" holds today's yyyyMMdd string, so a new
     * day starts at 0. For example, a stored day of yesterday with 5 uses counts as 0 used. This
     * method only reads the counter. The concurrency check follows for every caller, then the run
     * is recorded and dispatched, and the log panel opens so that output is visible.
     */
    public final void runScript() {
        if (!MembershipManager.getInstance(this).isMember()) {
            SharedPreferences prefs = getSharedPreferences("bratedex_settings", 0);
            String today = (new SimpleDateFormat("yyyyMMdd", Locale.US)).format(new Date());
            int used;
            if (today.equals(prefs.getString("run_quota_day", ""))) {
                used = prefs.getInt("run_quota_used", 0);
            } else {
                used = 0;
            }
            if (used >= UpdateHelper.getFreeDailyRuns(this)) {
                PaywallDialog.showPaywall(this, "今日免费运行次数已用完", "免费版每天 " + UpdateHelper.getFreeDailyRuns(this) + " 次运行，开通后不限次数：");
                return;
            }
        }
        if (!RunningScriptChecker.hasNoRunningScripts(this)) {
            PaywallDialog.showPaywall(this, "「并发运行」是会员功能", "免费版同一时间只能运行 1 个脚本，开通会员可同时运行多个：");
            return;
        }
        this.scriptManager.incrementRunCount(this.scriptId);
        String name = this.scriptName;
        if (name.isEmpty()) {
            name = "未命名脚本";
        }
        String source = this.editor.getText().toString();
        // When the service instance already exists, the script runs at once. Otherwise the service
        // is started as a foreground service, and the run is retried after 500 ms. The name and
        // source are captured now, so edits made during the delay do not change what runs.
        DeviceService service = DeviceService.instance;
        if (service != null) {
            service.runScript(this.scriptId, name, source, null);
        } else {
            Intent serviceIntent = new Intent(this, DeviceService.class);
            ContextCompat.startForegroundService(this, serviceIntent);
            this.mainHandler.postDelayed(new BackgroundTask(this, name, source, 2), 500L);
        }
        setLogsVisible(true);
    }

    /**
     * Writes the text under the current name, or under the untitled fallback, and then moves the
     * saved baselines to match. After this, updateModifiedState reports no change and the title
     * loses its " *".
     */
    public final void saveScript() {
        String name = this.scriptName;
        if (name.isEmpty()) {
            name = "未命名脚本";
        }
        String content = this.editor.getText().toString();
        this.scriptManager.updateScript(this.scriptId, name, content);
        this.savedContent = content;
        this.savedName = name;
        this.modified = false;
        this.setTitle(name);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, 160 dp gives 440 px.
     */
    public final int dpToPx(int dp) {
        return Math.round((float) dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Advances with wrap-around. With three matches, index 2 moves to 0, and an index of -1 moves
     * to 0. Does nothing when there are no matches.
     */
    public final void findNext() {
        if (this.findMatches.isEmpty()) {
            return;
        }
        this.currentMatchIndex = (this.currentMatchIndex + 1) % this.findMatches.size();
        this.highlightCurrentMatch();
        this.updateFindCount();
    }

    public final String getFileNameFromUri(Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("_display_name");
                        if (index >= 0) {
                            result = cursor.getString(index);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            String path = uri.getPath();
            if (path != null) {
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0) {
                    result = path.substring(lastSlash + 1);
                }
            }
        }
        return result;
    }

    /**
     * Removes the highlight spans but leaves findMatches and findQuery as they are. The keyboard
     * opened for the find field is hidden, and focus goes back to the editor.
     */
    public final void hideFindBar() {
        this.findBarVisible = false;
        this.findBar.setVisibility(View.GONE);
        this.clearHighlights();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.findInput.getWindowToken(), 0);
        }
        this.editor.requestFocus();
    }

    /**
     * Does nothing when the index is out of range, for example -1 after a search with no hits.
     * Otherwise it marks, selects and scrolls to the chosen range.
     */
    public final void highlightCurrentMatch() {
        if (this.currentMatchIndex >= 0 && this.currentMatchIndex < this.findMatches.size()) {
            Editable text = this.editor.getText();
            // The previous current-match span is removed, and so is the all-matches span on this
            // range, so only the current color shows on the selected match. With
            // SPAN_EXCLUSIVE_EXCLUSIVE, text typed at the edges is not highlighted.
            CurrentMatchSpan[] currentSpans = text.getSpans(0, text.length(), CurrentMatchSpan.class);
            for (CurrentMatchSpan span : currentSpans) {
                text.removeSpan(span);
            }
            int[] range = this.findMatches.get(this.currentMatchIndex);
            FindMatchSpan[] matchSpans = text.getSpans(range[0], range[1], FindMatchSpan.class);
            for (FindMatchSpan span : matchSpans) {
                text.removeSpan(span);
            }
            text.setSpan(new CurrentMatchSpan(-2008240304), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.editor.setSelection(range[0], range[1]);
            this.editor.bringPointIntoView(range[0]);
        }
    }

    /**
     * Rebuilds the match list from scratch. It clears old spans, searches case-insensitively by
     * lowercasing both the text and the query, marks every hit, and chooses the current match
     * relative to the caret. A null or empty query leaves the list empty and shows "0/0". When
     * scroll is false, the counter is updated but nothing is selected or scrolled.
     */
    public final void findAll(String query, boolean scroll) {
        this.clearHighlights();
        this.findMatches.clear();
        this.currentMatchIndex = -1;
        this.findQuery = query;
        if (query != null && !query.isEmpty()) {
            String lowerText = this.editor.getText().toString().toLowerCase();
            String lowerFind = query.toLowerCase();
            // The next search starts at the end of the previous hit, so matches never overlap. For
            // example, "aaa" searched for "aa" yields only [0,2].
            for (int idx = lowerText.indexOf(lowerFind, 0); idx >= 0; idx = lowerText.indexOf(lowerFind, idx + query.length())) {
                int end = idx + query.length();
                this.findMatches.add(new int[]{idx, end});
            }
            if (this.findMatches.isEmpty()) {
                this.findCountText.setText("0/0");
                return;
            }
            Spannable marked = this.editor.getText();
            for (int[] range : this.findMatches) {
                marked.setSpan(new FindMatchSpan(1442824455), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Chooses the first match that starts at or after the caret, and wraps to the first
            // match otherwise. For example, with matches at 5, 20 and 40 and the caret at 25,
            // index 2 is chosen and the counter shows "3/3". With the caret at 50, it wraps to
            // index 0.
            int cursorPos = this.editor.getSelectionStart();
            this.currentMatchIndex = -1;
            for (int i = 0; i < this.findMatches.size(); i++) {
                int rangeStart = this.findMatches.get(i)[0];
                if (rangeStart >= cursorPos) {
                    this.currentMatchIndex = i;
                    break;
                }
            }
            if (this.currentMatchIndex < 0) {
                this.currentMatchIndex = 0;
            }
            if (scroll) {
                this.highlightCurrentMatch();
            }
            this.updateFindCount();
            return;
        }
        this.findCountText.setText("0/0");
    }

    /**
     * Pushes the current text and caret onto undoStack before replacing them, so the step can be
     * undone again. The scroll offsets are read before setText, and automatic bring-into-view is
     * turned off. Highlighting runs immediately instead of waiting for the watcher's delay.
     * SelectionRestorer is posted so that the caret and scroll are restored after the new text has
     * been laid out.
     */
    public final void redo() {
        if (this.redoStack.isEmpty()) {
            return;
        }
        UndoState state = this.redoStack.pop();
        String currentText = this.editor.getText().toString();
        int cursorPos = this.editor.getSelectionStart();
        this.undoStack.push(new UndoState(currentText, cursorPos));
        int scrollX = this.editor.getScrollX();
        int scrollY = this.editor.getScrollY();
        this.ignoreTextChange = true;
        this.editor.setSuppressBringIntoView(true);
        this.editor.setText(state.text);
        this.highlighter.highlightNow();
        this.editor.post(new SelectionRestorer(this, state, scrollX, scrollY, 1));
    }

    /**
     * Mirror of redo. The current state goes onto redoStack, the popped snapshot replaces the
     * text, and the caret and scroll are restored in a posted SelectionRestorer.
     */
    public final void undo() {
        if (this.undoStack.isEmpty()) {
            return;
        }
        UndoState state = this.undoStack.pop();
        String currentText = this.editor.getText().toString();
        int cursorPos = this.editor.getSelectionStart();
        this.redoStack.push(new UndoState(currentText, cursorPos));
        int scrollX = this.editor.getScrollX();
        int scrollY = this.editor.getScrollY();
        this.ignoreTextChange = true;
        this.editor.setSuppressBringIntoView(true);
        this.editor.setText(state.text);
        this.highlighter.highlightNow();
        this.editor.post(new SelectionRestorer(this, state, scrollX, scrollY, 0));
    }

    /**
     * Lists files in the "images" folder under the app's external files directory, creating the
     * folder on first use. listFiles returns null on an I/O problem, which is treated as no files.
     * Sorting uses SharedComparator(4). An empty result shows the placeholder text instead of the
     * list.
     */
    public final void loadImages() {
        File imagesDir = new File(this.getExternalFilesDir(null), "images");
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        File[] files = imagesDir.listFiles(new ImageFileFilter(1));
        ArrayList<File> imageList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                imageList.add(file);
            }
        }
        imageList.sort(new SharedComparator(4));
        if (imageList.isEmpty()) {
            this.imageRecycler.setVisibility(View.GONE);
            this.noImagesText.setVisibility(View.VISIBLE);
        } else {
            this.imageRecycler.setVisibility(View.VISIBLE);
            this.noImagesText.setVisibility(View.GONE);
            ImageGridAdapter adapter = this.imageAdapter;
            adapter.items = imageList;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With the panel hidden, only the badge count changes. Entries are counted as new when their
     * sequence is greater than lastLogSeq, so entries must be ordered by sequence, with the newest
     * last.
     */
    public final void refreshLogs() {
        // For example, with lastLogSeq at 10 and entries numbered 9 to 14, newCount is 4 and
        // lastLogSeq moves to 14. In this branch the badge grows only while resuming is set, which
        // is during onResume's call.
        if (!this.logsVisible) {
            // Panel hidden: only count new entries for the badge
            ArrayList<LogEntry> currentEntries = AppLogger.getInstance().getEntries();
            int newCount = 0;
            for (LogEntry entry : currentEntries) {
                if (entry.sequence > this.lastLogSeq) {
                    newCount++;
                }
            }
            // An empty log resets the marker to 0, so any later entry with a positive sequence
            // counts as new.
            this.lastLogSeq = !currentEntries.isEmpty() ? currentEntries.get(currentEntries.size() - 1).sequence : 0L;
            this.logsStale = true;
            if (!this.logsPrimed) {
                this.logsPrimed = true;
            } else if (this.resuming && newCount > 0) {
                this.unreadLogCount += newCount;
                this.refreshLogBadge();
            }
            return;
        }
        // Visible branch: the whole log is re-rendered as "[time] label message" lines, not
        // appended, so the view always mirrors getEntries().
        long oldTime = this.lastLogSeq;
        StringBuilder sb = new StringBuilder();
        ArrayList<LogEntry> currentEntries = AppLogger.getInstance().getEntries();
        int newEntries = 0;
        for (LogEntry entry : currentEntries) {
            if (entry.sequence > oldTime) {
                newEntries++;
            }
            sb.append("[");
            sb.append(AppLogger.formatTimestamp(entry.time));
            sb.append("] ");
            sb.append(entry.label);
            sb.append(" ");
            sb.append(entry.message);
            sb.append("\n");
        }
        this.logText.setText(sb.toString());
        this.logCount = currentEntries.size();
        // Moves the marker to the newest entry and clears the stale flag, because the view now
        // shows everything.
        this.lastLogSeq = !currentEntries.isEmpty() ? currentEntries.get(currentEntries.size() - 1).sequence : 0L;
        this.logsStale = false;
        if (newEntries > 0) {
            this.logsPrimed = true;
        }
        // Scrolls at once, and then once more 60 ms later through a second posted task.
        this.scrollLogsToBottom();
        View view = this.logScroll;
        if (view != null) {
            view.postDelayed(new EditorTaskRunnable(this, 2), 60L);
        }
    }

    /**
     * Puts the saved scroll position back first, and only then re-enables bring-into-view and
     * reveals the caret. This order keeps the text from jumping to the caret while it is still
     * being laid out.
     */
    public final void restoreScroll(int scrollX, int scrollY) {
        this.editor.scrollTo(scrollX, scrollY);
        this.editor.setSuppressBringIntoView(false);
        int selectionStart = this.editor.getSelectionStart();
        if (selectionStart >= 0) {
            this.editor.bringPointIntoView(selectionStart);
        }
    }

    /**
     * Leaves at once when nothing is modified. Otherwise the dialog offers save, discard, or a
     * neutral button with a null listener, which only closes the dialog and stays in the editor.
     */
    public final void confirmExit() {
        if (this.modified) {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
            alertDialogBuilder.setTitle("保存修改");
            alertDialogBuilder.setMessage("脚本已修改，是否保存？");
            alertDialogBuilder.setPositiveButton("保存", new EditorDialogClickListener(this, 1));
            alertDialogBuilder.setNegativeButton("不保存", new EditorDialogClickListener(this, 2));
            alertDialogBuilder.setNeutralButton("取消", null);
            alertDialogBuilder.show();
        } else {
            this.finish();
        }
    }

    /**
     * Only acts when logScroll really is a ScrollView. The scroll is posted so that it runs after
     * the newly set text has been measured.
     */
    public final void scrollLogsToBottom() {
        View view = this.logScroll;
        if (!(view instanceof ScrollView)) {
            return;
        }
        view.post(new EditorTaskRunnable(this, 4));
    }

    /**
     * logPanel and logScroll are the same view (both are looked up from R.id.scroll_logs in
     * onCreate). Opening the panel clears the unread badge, rebuilds the text if entries arrived
     * while it was hidden, and scrolls to the newest line. Closing it only hides the view.
     */
    public final void setLogsVisible(boolean visible) {
        this.logsVisible = visible;
        if (this.logPanel != null) {
            this.logPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (visible) {
            this.unreadLogCount = 0;
            this.refreshLogBadge();
            if (this.logsStale) {
                this.refreshLogs();
            }
            this.scrollLogsToBottom();
            if (this.logScroll != null) {
                this.logScroll.postDelayed(new EditorTaskRunnable(this, 2), 60L);
            }
        }
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the snippets icon tint
     * follows the new state. The resize hint toast is shown once, guarded by a flag in
     * "editor_prefs".
     */
    public final void setSnippetsVisible(boolean visible) {
        this.snippetsVisible = visible;
        if (this.snippetPanel != null) {
            this.snippetPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        this.invalidateOptionsMenu();
        if (visible) {
            SharedPreferences prefs = this.getSharedPreferences("editor_prefs", MODE_PRIVATE);
            if (!prefs.getBoolean("snippet_sidebar_hint_shown", false)) {
                prefs.edit().putBoolean("snippet_sidebar_hint_shown", true).apply();
                Toast.makeText(this, "拖动面板左侧粗竖条可调整宽度，点击竖条可切换宽度", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prefills the query only with a single-line selection. For example, selecting "foo" fills the
     * field, while a selection that crosses a newline keeps the previous query. setText on
     * findInput notifies the TextWatcher added to it in onCreate.
     */
    public final void showFindBar() {
        this.findBarVisible = true;
        int ss = this.editor.getSelectionStart();
        int se = this.editor.getSelectionEnd();
        String selected = null;
        if (ss >= 0 && se > ss) {
            String full = this.editor.getText().toString();
            String t = full.substring(ss, se);
            if (!t.contains("\n")) selected = t;
        }
        this.findBar.setVisibility(View.VISIBLE);
        if (selected != null) {
            this.findInput.setText(selected);
            this.findInput.setSelection(selected.length());
        }
        this.findInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(this.findInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * getLineCount counts laid-out lines, so with word wrap on, a long wrapped line counts more
     * than once, and the count can be 0 before the first layout.
     */
    public final void updateCharCount() {
        int length = this.editor.getText().length();
        int lineCount = this.editor.getLineCount();
        this.charCountText.setText(length + " 字符\n" + lineCount + " 行");
    }

    /**
     * The length check runs first as a cheap short-circuit before contentEquals. A name change
     * alone also counts. For example, typing a character and deleting it again returns to the
     * unmodified state and removes the " *".
     */
    public final void updateModifiedState() {
        CharSequence text = this.editor.getText();
        boolean changed = !(text.length() == this.savedContent.length() && this.savedContent.contentEquals(text) && this.scriptName.equals(this.savedName));
        this.modified = changed;
        if (changed) {
            this.setTitle((!this.scriptName.isEmpty() ? this.scriptName : "未命名脚本") + " *");
        } else {
            this.setTitle(!this.scriptName.isEmpty() ? this.scriptName : "未命名脚本");
        }
    }

    /**
     * Shows the 1-based position; for example, index 0 of 5 matches displays "1/5".
     */
    public final void updateFindCount() {
        if (this.findMatches.isEmpty()) {
            this.findCountText.setText("0/0");
        } else {
            this.findCountText.setText((this.currentMatchIndex + 1) + "/" + this.findMatches.size());
        }
    }

    /**
     * Hides the badge at 0 or below and caps the label at "99+" for counts of 100 or more.
     */
    public final void refreshLogBadge() {
        TextView badge = this.logBadge;
        if (badge == null) {
            return;
        }
        int count = this.unreadLogCount;
        if (count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        this.logBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Dims each button to 0.3 alpha while its stack is empty, and leaves the button clickable.
     */
    public final void updateUndoRedoButtons() {
        View undoBtn = this.findViewById(R.id.btn_undo);
        View redoBtn = this.findViewById(R.id.btn_redo);
        if (undoBtn != null) {
            undoBtn.setAlpha(this.undoStack.isEmpty() ? 0.3F : 1.0F);
        }

        if (redoBtn != null) {
            redoBtn.setAlpha(this.redoStack.isEmpty() ? 0.3F : 1.0F);
        }

    }

    /**
     * Only key-down events are intercepted. Ctrl+Z, Ctrl+Y and Ctrl+F map to undo, redo and find.
     * Escape closes one layer per press, in this order: symbol popup, completion popup, find bar,
     * snippet sidebar. Everything else goes to the default dispatch. An IllegalArgumentException
     * thrown there is swallowed and the event is reported as handled.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean ctrlPressed = event.isCtrlPressed();
            if (ctrlPressed && event.getKeyCode() == KeyEvent.KEYCODE_Z) {
                this.undo();
                return true;
            }
            if (ctrlPressed && event.getKeyCode() == KeyEvent.KEYCODE_Y) {
                this.redo();
                return true;
            }
            if (ctrlPressed && event.getKeyCode() == KeyEvent.KEYCODE_F) {
                this.showFindBar();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE && this.symbolPopup != null && this.symbolPopup.isShowing()) {
                this.symbolPopup.dismiss();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                // completionPopup is created in onCreate, so it is dereferenced here without a
                // null check.
                CodeCompletionPopup popup = this.completionPopup;
                if (popup.showing) {
                    popup.dismiss();
                    return true;
                }
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE && this.findBarVisible) {
                this.hideFindBar();
                return true;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE && this.snippetsVisible) {
                this.setSnippetsVisible(false);
                return true;
            }
        }

        try {
            return super.dispatchKeyEvent(event);
        } catch (IllegalArgumentException iae) {
            return true;
        }
    }

    /**
     * A null entry triggers a separate UI task. Entries that arrive during onResume are skipped,
     * because that call already re-reads the whole log. Otherwise at most one refresh is queued.
     * logUpdatePending is reset here only if runOnUiThread throws, so later calls return early
     * until the flag is cleared.
     */
    @Override
    public final void onLogEntryAdded(LogEntry entry) {
        if (isFinishing() || isDestroyed()) return;
        if (entry == null) {
            runOnUiThread(new EditorTaskRunnable(this, 5));
            return;
        }
        if (resuming) return;

        // Only one pending UI refresh at a time
        if (logUpdatePending) return;
        logUpdatePending = true;
        try {
            runOnUiThread(new UiTaskRunnable(this, 6, entry));
        } catch (Exception e) {
            logUpdatePending = false;
        }
    }

    /**
     * Back closes the symbol popup first, then the snippet sidebar, and only then goes to the
     * unsaved-changes check. An open find bar does not stop the exit.
     */
    @Override
    public final void onBackPressed() {
        if (this.symbolPopup != null && this.symbolPopup.isShowing()) {
            this.symbolPopup.dismiss();
            return;
        }
        if (this.snippetsVisible) {
            this.setSnippetsVisible(false);
            return;
        }
        this.confirmExit();
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        this.setContentView(R.layout.activity_editor);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar_editor));
        // Not null here, because setSupportActionBar has just installed the toolbar.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View decorView = this.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR keeps the light status bar icons over the dark
        // bar color.
        decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.getWindow().setStatusBarColor(-13816531);
        Toolbar toolbar = this.findViewById(R.id.toolbar_editor);
        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (backIcon != null) {
            // mutate gives this toolbar its own copy of the drawable, so the white tint does not
            // change other users of the same resource.
            backIcon = backIcon.mutate();
            backIcon.setTint(Color.WHITE);
            toolbar.setNavigationIcon(backIcon);
        }

        this.scriptManager = ScriptRepository.getInstance(this);
        // A null id leaves the editor empty, with an untitled name and empty baselines.
        this.scriptId = this.getIntent().getStringExtra("script_id");
        this.editor = this.findViewById(R.id.et_code);
        this.charCountText = this.findViewById(R.id.tv_char_count);
        this.logText = this.findViewById(R.id.tv_logs);
        this.logScroll = this.findViewById(R.id.scroll_logs);
        this.imagePanel = this.findViewById(R.id.image_panel);
        this.imageRecycler = this.findViewById(R.id.recycler_images);
        this.noImagesText = this.findViewById(R.id.tv_no_images);
        // Activity-result launchers must be registered during creation, before the activity is
        // started, so all four are registered here. The number passed to each
        // ActivityResultHandler selects which result it handles.
        this.imageImportLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
        this.captureGrantLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));
        this.imageEditLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 4));
        this.screenshotAnalyzerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 5));
        // The source is loaded and the baseline set before any text watcher is added, so the
        // initial setText is not seen as an edit. The name comes from the first script list entry
        // whose id matches; if none matches, the name stays empty.
        if (this.scriptId != null) {
            String src = this.scriptManager.readScriptSource(this.scriptId);
            this.editor.setText(src);
            this.savedContent = src;
            for (Object item : this.scriptManager.getScripts()) {
                ScriptManager.ScriptInfo info = (ScriptManager.ScriptInfo) item;
                if (info.id.equals(this.scriptId)) {
                    String name = info.name;
                    this.scriptName = name;
                    this.savedName = name;
                    this.setTitle(name);
                    break;
                }
            }
        }

        toolbar.setOnClickListener(new EditorButtonListener(this, 14));
        this.updateCharCount();
        // Runs after the first layout, once the editor has been measured.
        this.editor.post(new EditorTaskRunnable(this, 0));
        this.highlighter = new SyntaxHighlighter(this.editor);
        // Highlighting is attached after the text is in place. The first full pass is posted 50 ms
        // later, not run inline.
        this.editor.addTextChangedListener(new HighlightWatcher(3, this.highlighter));
        this.editor.postDelayed(new BackgroundTaskRunnable(5, this.highlighter), 50L);
        // An optional search query from the intent is trimmed, and a blank query is ignored. The
        // search is posted to the editor's queue, so it runs after onCreate returns.
        String searchQuery = this.getIntent().getStringExtra("editor_search_query");
        if (searchQuery != null) {
            String query = searchQuery.trim();
            if (!query.isEmpty()) {
                UiTaskRunnable search = new UiTaskRunnable(this, 4, query);
                this.editor.post(new UiTaskRunnable(this, 5, search));
            }
        }

        this.editor.addTextChangedListener(new EditorTextWatcher(this));
        // The popup's callbacks are plain fields, set right after construction: one for activity
        // actions, one run after a completion is applied, and one for re-highlighting.
        this.completionPopup = new CodeCompletionPopup(this, this.editor);
        CodeCompletionPopup popup = this.completionPopup;
        popup.activityHandle = new ActivityResultHandler(this, 6);
        popup.onApplied = new EditorTaskRunnable(this, 1);
        popup.highlightCallback = new MultiCallbackHandler(3, this.highlighter);
        Context appContext = getApplicationContext();
        // The static callback gets the application context, so the static field does not hold this
        // activity.
        CodeAnalyzer.callback = new MultiCallbackHandler(2, appContext);
        this.editor.setCompletionController(new EditorKeyHandler(this));
        this.editor.addTextChangedListener(new CompletionTrigger(this, 0));
        this.editor.setOnScrollChangedListener(new ActivityResultHandler(this, 1));
        this.editor.setOnEditorActionListener(new EditorActionListener(this, 0));
        this.snippetPanel = this.findViewById(R.id.snippet_panel);
        LinearLayout container = this.findViewById(R.id.snippet_container);
        // Default sidebar width is the smaller of 320 dp and 62% of the screen width. For example,
        // on a 1080 px screen at density 3, 320 dp is 960 px and 62% is 669 px, so 669 is used. A
        // saved positive width wins, and setSnippetSidebarWidth clamps either value. snippetPanel
        // is looked up first, because that method returns early when it is null.
        float dp = this.getResources().getDisplayMetrics().density;
        int screenW = this.getResources().getDisplayMetrics().widthPixels;
        this.snippetDragHandle = this.findViewById(R.id.snippet_drag_handle);
        this.snippetDragGrip = this.findViewById(R.id.snippet_drag_grip);
        int defaultW = Math.min(this.dpToPx(320), (int) ((float) screenW * 0.62f));
        int saved = getSharedPreferences("editor_prefs", MODE_PRIVATE).getInt("snippet_sidebar_width", 0);
        this.setSnippetSidebarWidth(saved > 0 ? saved : defaultW);
        if (this.snippetDragHandle != null) {
            this.snippetDragHandle.setOnTouchListener(new SidebarResizeTouchListener(this));
        }

        View btnClose = this.findViewById(R.id.btn_close_snippets);
        if (btnClose != null) btnClose.setOnClickListener(new EditorButtonListener(this, 0));

        ViewGroup flowRow = null;

        // Walks the catalog once. A "__CAT__" row adds a full-width header and a fresh FlowLayout
        // that receives the chips that follow, and every other row becomes a chip whose click
        // inserts its text.
        for (String[] entry : SNIPPET_CATALOG) {
            String label = entry[0], value = entry[1];

            if ("__CAT__".equals(label)) {
                // ── 1. 分类标题（全宽） ──
                TextView header = new TextView(this);
                header.setText(value);
                header.setTextColor(0xFF6A6A7A);
                header.setTextSize(10);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setLetterSpacing(0.05f);

                LinearLayout.LayoutParams hpp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The same spacing value serves as the header's top margin and as both the
                // horizontal and line spacing of the chip grid.
                int gap = (int) (5 * dp);
                hpp.topMargin = gap;
                hpp.bottomMargin = (int) (1 * dp);
                container.addView(header, hpp);

                // ── 2. 新建自定义行容器 ──
                FlowLayout flowContainer = new FlowLayout(this);
                flowContainer.alignment = 0;
                flowContainer.maxRows = 0;
                flowContainer.setHorizontalSpacing(gap);
                flowContainer.setLineSpacing(gap);

                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                container.addView(flowContainer, fp);

                flowRow = flowContainer;
            } else if (flowRow != null) {
                TextView chip = new TextView(this);
                chip.setText(label);
                chip.setTextSize(12);
                chip.setTextColor(0xFFC9C9C9);
                chip.setGravity(Gravity.CENTER);
                chip.setSingleLine(true);
                chip.setPadding(this.dpToPx(7), this.dpToPx(3), this.dpToPx(7), this.dpToPx(3));
                chip.setIncludeFontPadding(false);

                GradientDrawable chipBg = new GradientDrawable();
                chipBg.setColor(0xFF333333);
                chipBg.setCornerRadius(6 * dp);
                chip.setBackground(chipBg);

                chip.setClickable(true);
                // Chips never take focus, so tapping one leaves focus in the editor where the text
                // goes.
                chip.setFocusable(false);
                chip.setFocusableInTouchMode(false);
                // 设置点击涟漪效果
                TypedValue tv = new TypedValue();
                // The theme's selectable-item drawable is used as a press ripple only when the
                // attribute resolves to a real resource.
                if (this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                        tv, true) && tv.resourceId != 0) {
                    chip.setForeground(ContextCompat.getDrawable(this, tv.resourceId));
                }

                chip.setOnClickListener(new ClickListener(this, 3, value));
                flowRow.addView(chip);
            }
        }

        this.symbolBar = this.findViewById(R.id.symbol_bar);
        TextView moreButton = this.findViewById(R.id.btn_more_symbols);
        this.moreSymbolsButton = moreButton;
        if (moreButton != null) {
            moreButton.setOnClickListener(new EditorButtonListener(this, 15));
        }

        // Builds the fixed arrows and the six top-ranked symbols. onResume rebuilds them again.
        this.rebuildSymbolBar();
        this.findBar = this.findViewById(R.id.find_bar);
        this.findInput = this.findViewById(R.id.et_find);
        this.replaceInput = this.findViewById(R.id.et_replace);
        this.findCountText = this.findViewById(R.id.tv_find_count);
        // Typing in the find field goes through this watcher; showFindBar's setText triggers it as
        // well.
        this.findInput.addTextChangedListener(new CompletionTrigger(this, 1));
        this.findViewById(R.id.btn_find_prev).setOnClickListener(new EditorButtonListener(this, 1));
        this.findViewById(R.id.btn_find_next).setOnClickListener(new EditorButtonListener(this, 2));
        this.findViewById(R.id.btn_find_close).setOnClickListener(new EditorButtonListener(this, 3));
        this.findViewById(R.id.btn_replace_one).setOnClickListener(new EditorButtonListener(this, 4));
        this.findViewById(R.id.btn_replace_all).setOnClickListener(new EditorButtonListener(this, 5));
        this.findInput.setOnEditorActionListener(new EditorActionListener(this, 1));

        this.logText.setTextIsSelectable(true);
        // The same view as logScroll, so showing or hiding the panel and scrolling it act on one
        // view.
        this.logPanel = this.findViewById(R.id.scroll_logs);
        this.logBadge = this.findViewById(R.id.log_badge);
        this.findViewById(R.id.btn_toggle_logs).setOnClickListener(new EditorButtonListener(this, 6));
        this.findViewById(R.id.btn_toggle_images).setOnClickListener(new EditorButtonListener(this, 7));
        this.findViewById(R.id.btn_import_image).setOnClickListener(new EditorButtonListener(this, 8));
        this.findViewById(R.id.btn_close_images).setOnClickListener(new EditorButtonListener(this, 9));
        this.imageRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.imageAdapter = new ImageGridAdapter(this);
        this.imageRecycler.setAdapter(this.imageAdapter);
        this.editor.setOnEditorTapListener(new ActivityResultHandler(this, 3));

        // Wrap starts off, matching wordWrapEnabled being false: horizontal scrolling is on and
        // the toggle is drawn at half opacity.
        View wrapToggle = this.findViewById(R.id.btn_wrap_toggle);
        wrapToggle.setAlpha(0.5F);
        this.editor.setHorizontallyScrolling(true);
        wrapToggle.setOnClickListener(new ClickListener(this, 2, wrapToggle));
        this.findViewById(R.id.btn_clear_logs).setOnClickListener(new EditorButtonListener(this, 10));

        // 撤销/重做按钮
        this.findViewById(R.id.btn_undo).setOnClickListener(new EditorButtonListener(this, 11));
        this.findViewById(R.id.btn_redo).setOnClickListener(new EditorButtonListener(this, 12));
        this.updateUndoRedoButtons();
        // 运行按钮
        this.findViewById(R.id.btn_run_editor).setOnClickListener(new EditorButtonListener(this, 13));

        // 软键盘：adjustResize，初始隐藏
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.editor.clearFocus();
    }

    /**
     * Inflates the editor menu and tints the find icon white.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_editor, menu);
        MenuItem findItem = menu.findItem(R.id.action_find);
        if (findItem != null && findItem.getIcon() != null) {
            findItem.getIcon().setTint(Color.WHITE);
        }

        return true;
    }

    /**
     * Removes the pending completion task, closes both popups and clears the popup's internal
     * reference. It also detaches from AppLogger, so no log callbacks arrive after destruction.
     */
    @Override
    public final void onDestroy() {
        this.completionHandler.removeCallbacks(this.completionTask);
        if (this.symbolPopup != null) {
            this.symbolPopup.dismiss();
        }

        if (this.completionPopup != null) {
            this.completionPopup.dismiss();
            this.completionPopup.popup = null;
        }

        AppLogger.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Home goes through confirmExit, so unsaved changes are not lost silently. Screenshot analysis
     * opens through its registered launcher, so its result comes back to
     * ActivityResultHandler(this, 5).
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.confirmExit();
            return true;
        } else if (itemId == R.id.action_find) {
            this.showFindBar();
            return true;
        } else if (itemId == R.id.action_snippets) {
            this.setSnippetsVisible(!this.snippetsVisible);
            return true;
        } else if (itemId == R.id.action_api_manual) {
            ApiCatalog.showApiHelpDialog(this, null);
            return true;
        } else if (itemId == R.id.action_screenshot_analyzer) {
            Intent intent = new Intent(this, ScreenshotAnalyzerActivity.class);
            this.screenshotAnalyzerLauncher.launch(intent);
            return true;
        } else if (itemId == R.id.action_ai_script) {
            // Load the built-in prompt once and cache it
            String prompt;
            // The prompt is loaded once per process and kept in a static field, under the class
            // lock so that two taps cannot load it twice. A null or blank load is not cached, so
            // the next tap retries, and meanwhile the toast appears.
            synchronized (ApiCatalog.class) {
                prompt = ApiCatalog.cachedPrompt;
                if (prompt == null) {
                    String loaded = ApiCatalog.loadPrompt(this.getApplicationContext());
                    if (loaded != null && !loaded.trim().isEmpty()) {
                        ApiCatalog.cachedPrompt = loaded;
                    }
                    prompt = ApiCatalog.cachedPrompt;
                }
            }
            if (prompt == null) {
                Toast.makeText(this, "内置提示词缺失，请重新安装应用", Toast.LENGTH_LONG).show();
                return true;
            }
            float density = this.getResources().getDisplayMetrics().density;
            int padH = (int) (18 * density);
            LinearLayout host = new LinearLayout(this);
            host.setOrientation(LinearLayout.VERTICAL);
            float corner = 10 * density;
            host.setPadding(padH, (int) corner, padH, 0);
            TextView hint = new TextView(this);
            hint.setText("写一句话描述你的需求。点「发送给 AI」会自动打开 AI 应用并附带提示词，按发送，生成后再把代码粘贴回来。");
            hint.setTextSize(13);
            hint.setTextColor(0xFF71717A);
            hint.setLineSpacing(0, 1.4f);
            host.addView(hint);
            final EditText input = new EditText(this);
            input.setHint("例如：打开QQ，点击搜索，输入我是RunPilot");
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setMinLines(4);
            input.setMaxLines(8);
            input.setTextSize(14);
            input.setMinHeight((int) (96 * density));
            int padV = (int) (density * 12);
            input.setPadding(padH, padV, padH, padV);
            GradientDrawable inputBg = new GradientDrawable();
            inputBg.setColor(0xFFF4F4F5);
            inputBg.setCornerRadius(corner);
            input.setBackground(inputBg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = padV;
            host.addView(input, lp);
            // The positive button gets no listener here. AiDialogShowListener receives the dialog,
            // the input field and the prompt once the dialog is shown and its buttons exist.
            AlertDialog dlg = new MaterialAlertDialogBuilder(this)
                    .setTitle("用 AI 写脚本")
                    .setView(host)
                    .setPositiveButton("发送给 AI", null)
                    .setNegativeButton("关闭", null)
                    .create();
            dlg.setOnShowListener(new AiDialogShowListener(this, dlg, input, prompt));
            dlg.show();
            return true;
        } else if (itemId == R.id.action_format) {
            this.formatCode();
            return true;
        } else if (itemId == R.id.action_share) {
            // Shares the raw source as plain text; the subject is the script name, which may be
            // empty.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, this.scriptName);
            intent.putExtra(Intent.EXTRA_TEXT, this.editor.getText().toString());
            this.startActivity(Intent.createChooser(intent, "分享脚本"));
            return true;
        } else if (itemId == R.id.action_delete_script) {
            // Deletion only happens through the confirm button's EditorDialogClickListener(this,
            // 0).
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("删除脚本");
            builder.setMessage("确定删除此脚本？");
            builder.setPositiveButton("删除", new EditorDialogClickListener(this, 0));
            builder.setNegativeButton("取消", null);
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-indents the script in one character pass. It tracks brace depth and whether the
     * indentation for the current output line is still owed (atStart). Strings, template literals,
     * regexes and comments are copied unchanged, blocks are indented four spaces per level, and
     * statements end at ';'. Because offsets change, the caret is saved as the index among
     * non-blank lines plus a column. FormatCodeTask places it again after layout.
     */
    private void formatCode() {
        // Step 1: Collect text and save cursor
        String srcText = editor.getText().toString();
        int selStart = editor.getSelectionStart();

        // Step 2: Map cursor to (index of non-blank line, column offset)
        int lineIdx = 0, colOffset = 0;
        // Walks the text line by line. Only non-blank lines are counted, because formatting can
        // remove or merge blank lines. For "a;\n\n  b;" with the caret at 6, line "a;" bumps
        // lineIdx to 1, the empty line is skipped, and "  b;" contains the caret, so colOffset
        // becomes 2. The column counts the original leading spaces.
        if (selStart >= 0 && selStart <= srcText.length()) {
            int lineStart = 0;
            for (int i = 0; i <= srcText.length(); i++) {
                if (i < srcText.length() && srcText.charAt(i) != '\n') continue;
                boolean blank = true;
                for (int j = lineStart; j < i; j++) {
                    if (!Character.isWhitespace(srcText.charAt(j))) {
                        blank = false;
                        break;
                    }
                }
                if (!blank) {
                    if (lineStart <= selStart && selStart <= i) {
                        colOffset = selStart - lineStart;
                        break;
                    }
                    lineIdx++;
                }
                // Stops once past the caret. A caret on a blank line keeps the count of non-blank
                // lines before it and a column of 0.
                if (i >= selStart) break;
                lineStart = i + 1;
            }
        }

        String result = srcText;

        // Step 3: Format
        if (srcText != null && !srcText.trim().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Normalizes CRLF and lone CR to '\n', so every later check only has to handle one
            // line-end character.
            String step = srcText.replace("\r\n", "\n").replace("\r", "\n");
            int total = step.length(), i = 0, depth = 0;
            boolean atStart = true;

            while (i < total) {
                char c = step.charAt(i);

                // ===== 注释处理 =====
                if (c == '/' && i + 1 < total && step.charAt(i + 1) == '/') {
                    if (atStart) sb.append(indent(depth));
                    while (i < total && step.charAt(i) != '\n') { sb.append(step.charAt(i)); i++; }
                    sb.append('\n');
                    int newlines = 0;
                    while (i < total) {
                        char bc = step.charAt(i);
                        if (bc == '\n') newlines++;
                        else if (bc != ' ' && bc != '\t') break;
                        i++;
                    }
                    if (newlines >= 2) sb.append('\n');
                    atStart = true;
                    continue;
                }
                if (c == '/' && i + 1 < total && step.charAt(i + 1) == '*') {
                    if (atStart) sb.append(indent(depth));
                    sb.append("/*"); i += 2;
                    while (i + 1 < total && !(step.charAt(i) == '*' && step.charAt(i + 1) == '/')) {
                        if (step.charAt(i) != '\n') {
                            sb.append(step.charAt(i)); i++;
                            continue;
                        }
                        sb.append('\n'); i++;
                        while (i < total && (step.charAt(i) == ' ' || step.charAt(i) == '\t')) i++;
                        if (i < total && step.charAt(i) == '*' &&
                                (i + 1 >= total || step.charAt(i + 1) != '/')) {
                            sb.append(indent(depth)).append(" * ");
                            i++;
                            if (i < total && step.charAt(i) == ' ') i++;
                            continue;
                        }
                        if (i < total && step.charAt(i) != '\n'
                                && !(step.charAt(i) == '*' && i + 1 < total && step.charAt(i + 1) == '/')) {
                            sb.append(indent(depth + 1));
                        }
                    }
                    if (i + 1 < total) {
                        sb.append(indent(depth)).append(" */");
                        i += 2;
                    }
                    sb.append('\n'); atStart = true;
                    continue;
                }

                // ===== 正则字面量 =====
                if (c == '/') {
                    int bk = sb.length() - 1;
                    while (bk >= 0 && Character.isWhitespace(sb.charAt(bk))) bk--;
                    boolean isRegex = true;
                    if (bk >= 0) {
                        char pc = sb.charAt(bk);
                        if (pc == ')' || pc == ']' || pc == '\'' || pc == '"' || pc == '`') {
                            isRegex = false;
                        } else if (Character.isLetterOrDigit(pc) || pc == '_' || pc == '$') {
                            int ws = bk;
                            while (ws >= 0 && (Character.isLetterOrDigit(sb.charAt(ws)) || sb.charAt(ws) == '_' || sb.charAt(ws) == '$')) ws--;
                            String word = sb.substring(ws + 1, bk + 1);
                            isRegex = JS_KEYWORDS_BEFORE_EXPRESSION.contains(word);
                        }
                    }
                    if (isRegex) {
                        if (atStart) { sb.append(indent(depth)); atStart = false; }
                        // Copies the regex body. An escape pair is copied together, a '/' inside a
                        // [...] class does not end the literal, a newline stops an unterminated
                        // one, and letter flags after the closing '/' are kept.
                        sb.append('/'); i++; boolean closed = false, inC = false;
                        while (i < total) {
                            char rc = step.charAt(i);
                            if (rc == '\\' && i + 1 < total) { sb.append(rc); i++; sb.append(step.charAt(i)); i++; continue; }
                            if (rc == '\n') break;
                            if (rc == '[') inC = true;
                            else if (rc == ']') inC = false;
                            else if (rc == '/' && !inC) { sb.append('/'); i++; closed = true; break; }
                            sb.append(rc); i++;
                        }
                        if (closed) { while (i < total && Character.isLetter(step.charAt(i))) { sb.append(step.charAt(i)); i++; } }
                        continue;
                    }
                }

                // ===== 字符串字面量 =====
                if (c == '\'') {
                    if (atStart) { sb.append(indent(depth)); atStart = false; }
                    sb.append('\''); i++;
                    while (i < total && step.charAt(i) != '\'') {
                        if (step.charAt(i) == '\\' && i + 1 < total) { sb.append(step.charAt(i)); i++; }
                        sb.append(step.charAt(i)); i++;
                    }
                    if (i < total) { sb.append('\''); i++; }
                    atStart = false; continue;
                }
                if (c == '"') {
                    if (atStart) { sb.append(indent(depth)); atStart = false; }
                    sb.append('"'); i++;
                    while (i < total && step.charAt(i) != '"') {
                        if (step.charAt(i) == '\\' && i + 1 < total) { sb.append(step.charAt(i)); i++; }
                        sb.append(step.charAt(i)); i++;
                    }
                    if (i < total) { sb.append('"'); i++; }
                    atStart = false; continue;
                }
                if (c == '`') {
                    if (atStart) { sb.append(indent(depth)); atStart = false; }
                    sb.append('`'); i++;
                    while (i < total && step.charAt(i) != '`') {
                        if (step.charAt(i) == '\\' && i + 1 < total) { sb.append(step.charAt(i)); i++; }
                        sb.append(step.charAt(i)); i++;
                    }
                    if (i < total) { sb.append('`'); i++; }
                    atStart = false; continue;
                }

                // ===== 空白处理 =====
                if (c == '\n') {
                    if (!atStart) { sb.append('\n'); atStart = true; }
                    i++;
                    int nl2 = 1;
                    while (i < total) {
                        char ns = step.charAt(i);
                        if (ns == '\n') { nl2++; i++; }
                        else if (ns == ' ' || ns == '\t') { i++; }
                        else break;
                    }
                    if (nl2 >= 2) sb.append('\n');
                    continue;
                }
                // Collapses runs of spaces and tabs to one space. The space is dropped at line
                // start, after '(' or '[', and before '{', ')' or ']' ('{' supplies its own
                // space). For example, "foo(  a  )" becomes "foo(a)".
                if (c == ' ' || c == '\t') {
                    if (!atStart) {
                        char prev = sb.charAt(sb.length() - 1);
                        if (prev != '(' && prev != '[') {
                            int lj = i;
                            while (lj < total && (step.charAt(lj) == ' ' || step.charAt(lj) == '\t')) lj++;
                            char fc = lj < total ? step.charAt(lj) : 0;
                            if (fc != '{' && fc != ')' && fc != ']') sb.append(' ');
                        }
                    }
                    while (i < total && (step.charAt(i) == ' ' || step.charAt(i) == '\t')) i++;
                    continue;
                }

                // ===== 大括号 =====
                if (c == '{') {
                    if (!atStart && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
                    if (atStart) sb.append(indent(depth));
                    sb.append('{'); depth++; sb.append('\n'); i++; atStart = true; continue;
                }
                // The depth never goes below 0, so extra closing braces do not produce negative
                // indents. A closing brace starts its own line unless it is already at one.
                if (c == '}') {
                    depth--; depth = Math.max(0, depth);
                    if (atStart || (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')) {
                        if (!atStart) sb.append('\n');
                        sb.append(indent(depth));
                    }
                    sb.append('}'); i++;
                    int lj = i;
                    while (lj < total && (step.charAt(lj) == ' ' || step.charAt(lj) == '\t')) lj++;
                    if (lj < total) {
                        char fc = step.charAt(lj);
                        // Looks at up to 20 characters after the brace. else, catch, finally and
                        // while continue on the same line after a space, as in "} else {", and ';'
                        // or ')' attach directly. Anything else ends the line.
                        String fw = step.substring(lj, Math.min(lj + 20, total));
                        if (fw.startsWith("else") || fw.startsWith("catch") ||
                                fw.startsWith("finally") || fw.startsWith("while") || fc == ';' || fc == ')') {
                            if (fc != ';' && fc != ')') sb.append(' ');
                            i = lj;
                            atStart = false;
                            continue;
                        }
                    }
                    sb.append('\n'); atStart = true;
                    continue;
                }

                // ===== 分号 =====
                if (c == ';') {
                    if (atStart) sb.append(indent(depth));
                    sb.append(';'); i++;
                    boolean inFor = false;
                    {
                        int k = sb.length() - 1;
                        int depthP = 0;
                        while (k >= 0) {
                            char kc = sb.charAt(k);
                            if (kc == ')') depthP++;
                            if (kc == '(') {
                                if (depthP == 0) {
                                    k--;
                                    while (k >= 0 && sb.charAt(k) == ' ') k--;
                                    if (k >= 2) {
                                        int ks = Math.max(0, k - 2);
                                        if (sb.substring(ks, k + 1).endsWith("for")) inFor = true;
                                    }
                                    break;
                                }
                                depthP--;
                            }
                            if (kc == '\n' || kc == '{') break;
                            k--;
                        }
                    }
                    if (inFor) {
                        atStart = false; continue;
                    }
                    int lj = i;
                    while (lj < total && (step.charAt(lj) == ' ' || step.charAt(lj) == '\t')) lj++;
                    // A line comment right after ';' stays on the same line; the comment branch
                    // then ends the line.
                    if (lj + 1 < total && step.charAt(lj) == '/' && step.charAt(lj + 1) == '/') {
                        atStart = false; continue;
                    }
                    sb.append('\n'); atStart = true; continue;
                }

                // ===== 逗号 =====
                if (c == ',') {
                    if (atStart) sb.append(indent(depth));
                    sb.append(','); i++;
                    while (i < total && (step.charAt(i) == ' ' || step.charAt(i) == '\t')) i++;
                    sb.append(' ');
                    atStart = false; continue;
                }

                // ===== 独立括号处理 =====
                if (c == '(') {
                    if (atStart) sb.append(indent(depth));
                    sb.append('(');
                    i++;
                    atStart = false;
                    continue;
                }
                if (c == ')') {
                    if (atStart) sb.append(indent(depth));
                    sb.append(')');
                    i++;
                    atStart = false;
                    continue;
                }

                // ===== 普通字符 =====
                if (atStart) { sb.append(indent(depth)); atStart = false; }
                sb.append(c); i++;
            }

            // Strip trailing whitespace of every line
            String[] lines = sb.toString().split("\n", -1);
            StringBuilder res = new StringBuilder();
            for (int li = 0; li < lines.length; li++) {
                if (li > 0) res.append('\n');
                res.append(lines[li].replaceAll("\\s+$", ""));
            }
            result = res.toString().trim();
        }

        // Step 4: Apply result and restore scroll / cursor after layout
        int savedScroll = editor.getScrollX();
        int savedVScroll = editor.getScrollY();
        ignoreTextChange = true;
        editor.setSuppressBringIntoView(true);
        editor.setText(result);
        editor.post(new FormatCodeTask(this, result, lineIdx, colOffset, savedScroll, savedVScroll));
    }

    /**
     * Closes the popups, cancels pending completion, and detaches from AppLogger so entries are
     * not pushed to a paused screen. The shared currentActivity reference is cleared only if it
     * still points here, so a reference set by another activity is left as it is.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (this.completionPopup != null) {
            this.completionPopup.dismiss();
        }

        this.completionHandler.removeCallbacks(this.completionTask);
        if (this.symbolPopup != null && this.symbolPopup.isShowing()) {
            this.symbolPopup.dismiss();
        }

        AppLogger.getInstance().removeListener(this);
        if (BrateDexApp.currentActivity == this) {
            BrateDexApp.currentActivity = null;
        }

    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Calls setOptionalIconsVisible on the menu implementation by reflection, so icons also
        // show in the overflow list. Any failure is ignored and the menu simply shows no icons
        // there.
        try {
            Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(menu, true);
        } catch (Exception e) {
        }

        MenuItem findItem = menu.findItem(R.id.action_find);
        if (findItem != null && findItem.getIcon() != null) {
            findItem.getIcon().setTint(Color.WHITE);
        }

        MenuItem snippetItem = menu.findItem(R.id.action_snippets);
        if (snippetItem != null && snippetItem.getIcon() != null) {
            // The snippets icon uses the accent color while the sidebar is open and white
            // otherwise.
            snippetItem.getIcon().setTint(this.snippetsVisible ? -11751600 : Color.WHITE);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing before adding keeps a single registration even if the listener is still
        // attached. The resuming flag around refreshLogs lets entries that arrived while away
        // count toward the badge, and makes onLogEntryAdded skip calls during that refresh. The
        // symbol bar is rebuilt so its ranking reflects current usage counts.
        BrateDexApp.currentActivity = this;
        AppLogger.getInstance().removeListener(this);
        AppLogger.getInstance().addListener(this);
        this.resuming = true;
        this.refreshLogs();
        this.resuming = false;
        this.rebuildSymbolBar();
    }

    /**
     * Clamps to between 160 dp and 78% of the screen width, and the 160 dp floor wins on a very
     * narrow screen. For example, on a 1080 px screen at density 3, a request of 2000 gives 842
     * and a request of 300 gives 480. An unchanged width returns early without another layout
     * pass.
     */
    public final void setSnippetSidebarWidth(int width) {
        if (this.snippetPanel == null) return;
        int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.78f);
        int w = Math.max(dpToPx(160), Math.min(width, maxW));
        if (w == this.snippetSidebarWidth) return;
        this.snippetSidebarWidth = w;
        ViewGroup.LayoutParams lp = this.snippetPanel.getLayoutParams();
        lp.width = w;
        this.snippetPanel.setLayoutParams(lp);
    }

    /**
     * Sets both edit and snapshot timestamps back to 0.
     */
    public final void resetSnapshotState() {
        lastEditTime = 0L;
        lastSnapshotTime = 0L;
    }

    /**
     * Skipped while finishing or destroyed. It clears the container and adds four fixed arrow
     * chips, a one-dp divider, and then the six top-ranked symbols.
     */
    public final void rebuildSymbolBar() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        LinearLayout container = findViewById(R.id.symbol_container);
        if (container == null) return;
        container.removeAllViews();

        float dp = getResources().getDisplayMetrics().density;

        // 1. 方向键 — 始终固定
        String[] arrows = {"←", "→", "↑", "↓"};
        for (String arrow : arrows) {
            TextView arrowChip = createSymbolChip(arrow, null, dp, 8);
            LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowLp.leftMargin = arrowLp.rightMargin = (int) (2 * dp);
            container.addView(arrowChip, arrowLp);
        }

        // 2. 分隔竖线
        View sep = new View(this);
        sep.setBackgroundColor(0xFF3A3A3A);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                (int) dp, (int) (20 * dp));
        sp.leftMargin = sp.rightMargin = (int) (5 * dp);
        container.addView(sep, sp);

        // 3. 排序后取前 6 个
        ArrayList<String[]> ranked = new ArrayList<>();
        for (String[] e : SYMBOL_CATALOG) {
            if ("sep".equals(e[0])) continue;
            if (e[1] != null) ranked.add(e);
        }
        SharedPreferences usage = getSharedPreferences("editor_prefs", MODE_PRIVATE);
        // Orders the candidates with SymbolUsageComparator, which receives the "editor_prefs"
        // preferences.
        Collections.sort(ranked, new SymbolUsageComparator(this, usage));
        int topN = Math.min(6, ranked.size());
        ArrayList<String[]> finalList = new ArrayList<>(ranked.subList(0, topN));
        for (String[] e : finalList) {
            TextView chip = createSymbolChip(e[0], e[1], dp, 8);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            p.leftMargin = p.rightMargin = (int) (dp * 2);
            container.addView(chip, p);
        }
    }

    /**
     * Removes both span types over the whole text but leaves findMatches and currentMatchIndex
     * unchanged.
     */
    public final void clearHighlights() {
        Editable text = this.editor.getText();
        FindMatchSpan[] matchSpans = text.getSpans(0, text.length(), FindMatchSpan.class);
        for (FindMatchSpan span : matchSpans) {
            text.removeSpan(span);
        }
        CurrentMatchSpan[] currentSpans = text.getSpans(0, text.length(), CurrentMatchSpan.class);
        for (CurrentMatchSpan span : currentSpans) {
            text.removeSpan(span);
        }
    }

    /**
     * The chip is built in code: padFactor dp of horizontal padding and 4 dp of vertical padding,
     * monospace text, a rounded background and a ripple when the theme provides one. Like the
     * snippet chips it never takes focus. The click passes the label and the insert text, null for
     * arrows, to SharedClickListener.
     */
    public final TextView createSymbolChip(String label, String insert, float density, int padFactor) {
        TextView view = new TextView(this);
        view.setText(label);
        view.setTextColor(0xFFBBBBBB);
        view.setTextSize(13);
        view.setGravity(Gravity.CENTER);
        int padH = (int) (padFactor * density);
        int padV = (int) (4 * density);
        view.setPadding(padH, padV, padH, padV);
        view.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF333333);
        bg.setCornerRadius(density * 4);
        view.setBackground(bg);
        view.setClickable(true);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true) && tv.resourceId != 0) {
            view.setForeground(ContextCompat.getDrawable(this, tv.resourceId));
        }
        view.setOnClickListener(new SharedClickListener(this, label, insert, 0));
        return view;
    }
}
