/*
 * Drives EditorActivity with a script_id extra and, optionally, a search query, then checks the
 * editor's text, spans, counters, dialogs, toasts, preferences and the stored script. setUp clears
 * the repository and membership singletons and the log, then stores one two-line script; open()
 * builds the activity for it. The helpers type(), click() and menu() each advance the main looper
 * afterwards, since several checked effects come from work the activity posts there. Preferences
 * under bratedex_settings and editor_prefs carry quotas, text size, sidebar width and symbol use
 * between the app and the tests.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The script editor as MainActivity opens it (extras script_id, editor_search_query): issue 6's jobs. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    private Application app;
    private ScriptRepository repo;
    /**
     * Id of the script stored in setUp; info() and readScriptSource use it to see what the editor
     * saved.
     */
    private String id;
    private ActivityController<EditorActivity> controller;
    private EditorActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScriptRepository.instance = null;
        MembershipManager.instance = null;
        // Cleared directly so the log panel test counts only lines logged during the test.
        AppLogger.getInstance().entries.clear();
        repo = ScriptRepository.getInstance(app);
        // The source is two lines with a trailing newline, 19 characters in all. Typing at the end
        // starts a third line, and many asserts compare against this exact text.
        id = repo.addScript("签到", "var n = 1;\nlog(n);\n", "").id;
    }

    private EditorActivity open(String query) {
        Intent intent = new Intent(app, EditorActivity.class).putExtra("script_id", id);
        if (query != null) intent.putExtra("editor_search_query", query);
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        a = controller.get();
        // Runs 100 ms of looper time so tasks posted while the activity was created, such as
        // marking the search query, are done before the test looks.
        idle(100);
        return a;
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock and runs every task due within that time,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Types text at the caret as a keyboard would, then lets the watchers' tasks run. */
    private void type(String text) {
        Editable e = a.editor.getText();
        int at = a.editor.getSelectionStart();
        // Inserting into the Editable fires the editor's text watchers as a key press would. The
        // caret is then put after the new text, where a keyboard leaves it, which completion and
        // the next type() read.
        e.insert(at, text);
        a.editor.setSelection(at + text.length());
        idle(100);
    }

    private void click(int viewId) {
        a.findViewById(viewId).performClick();
        idle(100);
    }

    private void menu(int itemId) {
        // Calls the handler with a bare RoboMenuItem carrying only the id, so no options menu has
        // to be inflated.
        a.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle(100);
    }

    private AlertDialog latestAlert() {
        // Tests call this only after an action that shows an AppCompat AlertDialog, so the cast
        // holds.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ScriptManager.ScriptInfo info() {
        // Looks the script up again by id across the whole list. null means it no longer exists,
        // as shareAndDelete expects.
        for (Object o : repo.getScripts()) {
            if (((ScriptManager.ScriptInfo) o).id.equals(id)) return (ScriptManager.ScriptInfo) o;
        }
        return null;
    }

    private static String today() {
        // The quota keys hold the day as yyyyMMdd. Seeding them with today's date makes the stored
        // count apply to today.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    // J1: open a script; the search query is put in the find field and its matches marked.
    @Test
    public void opensTheScriptWithItsNameAndMarksTheSearchQuery() {
        // The query N matches the two lowercase n's, in var n and in log(n), so the search ignores
        // case.
        open("N");
        assertEquals("var n = 1;\nlog(n);\n", a.editor.getText().toString());
        assertEquals("签到", a.getTitle().toString());
        assertEquals("N", a.findInput.getText().toString());
        assertEquals(2, a.findMatches.size());
        // The current match may carry CurrentMatchSpan instead of FindMatchSpan, so both are
        // counted; 30 covers the whole 19-character text.
        assertEquals(2, a.editor.getText().getSpans(0, 30, FindMatchSpan.class).length
                + a.editor.getText().getSpans(0, 30, CurrentMatchSpan.class).length);
    }

    // J1: leaving with changes asks 保存修改; 保存 stores the text and closes.
    @Test
    public void backWithChangesAsksAndSaves() {
        open(null);
        a.editor.setSelection(a.editor.length());
        type("toast('ok');");
        // A trailing ' *' marks unsaved changes.
        assertTrue(a.getTitle().toString().endsWith(" *"));
        a.onBackPressed();
        AlertDialog dlg = latestAlert();
        assertTrue(dlg.isShowing());
        // The positive button is the save choice: it stores the text and finishes the activity.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(a.isFinishing());
        assertEquals("var n = 1;\nlog(n);\ntoast('ok');", repo.readScriptSource(id));
    }

    // J19: Esc closes one layer at a time: the find bar first, then the snippet panel.
    @Test
    public void escapeClosesOneLayerAtATime() {
        open(null);
        // Snippets open first and find second, so Esc must close them in reverse order.
        menu(R.id.action_snippets);
        menu(R.id.action_find);
        KeyEvent esc = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
        a.dispatchKeyEvent(esc);
        assertEquals(View.GONE, a.findBar.getVisibility());
        assertEquals(View.VISIBLE, a.snippetPanel.getVisibility());
        a.dispatchKeyEvent(esc);
        assertEquals(View.GONE, a.snippetPanel.getVisibility());
        assertFalse(a.isFinishing());
    }

    // J2: typing colours keywords and API names and updates the counter and the title.
    @Test
    public void typingHighlightsAndCounts() {
        open(null);
        a.editor.setSelection(a.editor.length());
        // Three kinds get colours here: the keyword if, the API name click, and the number 1 in
        // the original 'var n = 1;'.
        type("if (n) click(1, 2);");
        Editable e = a.editor.getText();
        int ifAt = e.toString().indexOf("if");
        int clickAt = e.toString().indexOf("click");
        // Colours are the signed ARGB ints of the first ForegroundColorSpan on each token's first
        // character.
        assertEquals(-3832128, colorAt(e, ifAt));
        assertEquals(-11550209, colorAt(e, clickAt));
        assertEquals(-4862296, colorAt(e, e.toString().indexOf("1;")));
        // The counter shows characters, then lines. There are three after the typed line, because
        // the source's trailing newline put it on a line of its own.
        assertEquals(e.length() + " 字符\n3 行", a.charCountText.getText().toString());
        assertEquals("签到 *", a.getTitle().toString());
    }

    private static int colorAt(Editable e, int pos) {
        // getSpans over pos to pos + 1 returns the spans on that character; 0 is returned when
        // there are none.
        ForegroundColorSpan[] spans = e.getSpans(pos, pos + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    // J3: the undo button undoes and the redo button redoes (they were crossed); pauses make steps.
    @Test
    public void undoAndRedoButtons() {
        open(null);
        // Two seconds of looper time let the opened text settle before the first edit, so undo
        // stops at the opened script.
        idle(2000);
        a.editor.setSelection(a.editor.length());
        View undo = a.findViewById(R.id.btn_undo);
        View redo = a.findViewById(R.id.btn_redo);
        // The undo button is dimmed to 0.3 while there is nothing to undo.
        assertEquals(0.3f, undo.getAlpha(), 0.01);
        type("a");
        type("b");
        // a and b, typed 100 ms apart, join one undo step. The 700 ms pause closes it, so c
        // becomes a step of its own.
        idle(700);
        type("c");
        assertEquals("var n = 1;\nlog(n);\nabc", a.editor.getText().toString());
        // The first undo drops c and the second drops ab, leaving the opened text.
        click(R.id.btn_undo);
        assertEquals("var n = 1;\nlog(n);\nab", a.editor.getText().toString());
        // Redo brightens to full alpha once there is something to redo.
        assertEquals(1f, redo.getAlpha(), 0.01);
        click(R.id.btn_undo);
        assertEquals("var n = 1;\nlog(n);\n", a.editor.getText().toString());
        click(R.id.btn_redo);
        assertEquals("var n = 1;\nlog(n);\nab", a.editor.getText().toString());
        // Ctrl+Y redoes like the button and brings back c. At the end of history, redo dims again.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Y, 0, KeyEvent.META_CTRL_ON));
        idle(100);
        assertEquals("var n = 1;\nlog(n);\nabc", a.editor.getText().toString());
        assertEquals(0.3f, redo.getAlpha(), 0.01);
    }

    // Undo keeps at most 50 snapshots.
    @Test
    public void undoHistoryIsCappedAtFifty() {
        open(null);
        for (int i = 0; i < 60; i++) {
            type("x");
            // The 600 ms pause after each key makes each x its own snapshot, so 60 edits would
            // exceed the 50 kept.
            idle(600);
        }
        assertEquals(50, a.undoStack.size());
    }

    // J4: case-insensitive find with i/n and wrap-around, replace one, replace all with its toast.
    @Test
    public void findAndReplace() {
        open(null);
        // Three occurrences in three cases: Log, log and LOG.
        a.editor.setText("Log(1);\nlog(2);\nLOG(3);");
        idle(100);
        menu(R.id.action_find);
        a.findInput.setText("log");
        idle(10);
        // Find counts ignoring case and starts on the first match: 1/3.
        assertEquals("1/3", a.findCountText.getText().toString());
        // Previous from the first match wraps to the last, 3/3, and next from the last wraps back
        // to 1/3.
        click(R.id.btn_find_prev);
        assertEquals("3/3", a.findCountText.getText().toString());
        click(R.id.btn_find_next);
        assertEquals("1/3", a.findCountText.getText().toString());
        a.replaceInput.setText("toast");
        // Replace one changes the current match, the first; two are left, shown as 1/2.
        click(R.id.btn_replace_one);
        assertEquals("toast(1);\nlog(2);\nLOG(3);", a.editor.getText().toString());
        assertEquals("1/2", a.findCountText.getText().toString());
        // Replace all changes the remaining two, log and LOG, and reports the count in a toast.
        click(R.id.btn_replace_all);
        assertEquals("toast(1);\ntoast(2);\ntoast(3);", a.editor.getText().toString());
        assertEquals("已替换 2 处", ShadowToast.getTextOfLatestToast());
        // Replace all is a single undo step: one undo brings back both replaced occurrences.
        click(R.id.btn_undo);
        assertEquals("toast(1);\nlog(2);\nLOG(3);", a.editor.getText().toString());
        // Overlapping occurrences: replace all takes the same matches as find, from the start.
        a.editor.setText("aaa");
        a.findInput.setText("aa");
        idle(10);
        a.replaceInput.setText("b");
        // In aaa, find's matches from the start hold only the one at 0, since the one at 1 would
        // share its second a. Replacing it gives b plus the leftover a.
        click(R.id.btn_replace_all);
        assertEquals("ba", a.editor.getText().toString());
    }

    // J5: completion at the caret, accepted with Enter; a call at statement start gets "();".
    @Test
    public void completionIsOfferedAndAcceptedWithEnter() {
        open(null);
        a.editor.setSelection(a.editor.length());
        type("saf");
        // Three letters are enough to open the popup. safeClick is ranked first and marked as an
        // API entry.
        assertTrue(a.completionPopup.showing);
        CompletionEntry first = (CompletionEntry) a.completionPopup.adapter.items.get(0);
        assertEquals("safeClick", first.text);
        assertEquals(TokenKind.API, first.kind);
        // Enter goes to the editor's own onKeyDown, where the open popup takes it as accept.
        a.editor.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(100);
        // safeClick starts the statement, so it gets '();'. The caret is put two characters from
        // the end, between the parentheses.
        assertEquals("var n = 1;\nlog(n);\nsafeClick();", a.editor.getText().toString());
        assertEquals(a.editor.length() - 2, a.editor.getSelectionStart());
        assertFalse(a.completionPopup.showing);
    }

    // J5: a long press on an API row opens its page of the API manual; a tap accepts the row.
    @Test
    public void completionRowLongPressAndTap() {
        open(null);
        a.editor.setSelection(a.editor.length());
        type("ocrF");
        RecyclerView rows = a.completionPopup.recyclerView;
        // The popup list is measured and laid out by hand so its rows are bound; AT_MOST lets it
        // size to its rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 600, rows.getMeasuredHeight());
        // Rows show the call with parameter names, while the inserted text is the bare name plus
        // '();'.
        assertEquals("ocrFind(keyword)", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_completion_label)).getText().toString());
        // A long press opens the manual dialog with that function's entry.
        rows.getChildAt(0).performLongClick();
        idle(100);
        Dialog manual = ShadowDialog.getLatestDialog();
        assertTrue(manual.isShowing());
        assertNotNull(findText((android.view.ViewGroup) manual.getWindow().getDecorView(), "ocrFind(keyword)"));
        manual.dismiss();
        // The second row for ocrF is ocrFindRegion, and a tap accepts it the way Enter does.
        rows.getChildAt(1).performClick();
        idle(100);
        assertTrue(a.editor.getText().toString().endsWith("ocrFindRegion();"));
        assertEquals(a.editor.length() - 2, a.editor.getSelectionStart());
    }

    // J5: member completion after '.', from what the variable was assigned.
    @Test
    public void memberCompletionAfterDot() {
        open(null);
        // r is assigned from httpGet, so after 'r.' the offered members are those of httpGet's
        // result, and body starts with b.
        a.editor.setText("var r = httpGet('http://127.0.0.1');\nr.");
        a.editor.setSelection(a.editor.length());
        type("b");
        assertTrue(a.completionPopup.showing);
        assertEquals("body", ((CompletionEntry) a.completionPopup.adapter.items.get(0)).text);
    }

    // J5: no completion inside comments, strings or regex literals.
    @Test
    public void noCompletionInCommentsStringsOrRegexes() {
        open(null);
        a.editor.setText("");
        // A line comment, a block comment and an unclosed string each keep the popup shut.
        type("// lo");
        assertFalse(a.completionPopup.showing);
        a.editor.setText("/* lo");
        a.editor.setSelection(a.editor.length());
        type("g");
        assertFalse(a.completionPopup.showing);
        a.editor.setText("var s = 'lo");
        a.editor.setSelection(a.editor.length());
        type("g");
        assertFalse(a.completionPopup.showing);
        a.editor.setText("var re = /lo");
        a.editor.setSelection(a.editor.length());
        // This closes the literal as /log/. Caret 11 falls between its l and o, so the inserted g
        // lands inside the regex.
        type("g/;");
        a.editor.setSelection(11);
        type("g");
        assertFalse(a.completionPopup.showing);
        // After a number, / is division, not the start of a regex, so lo here is an identifier and
        // completion shows.
        a.editor.setText("var q = 4 / lo");
        a.editor.setSelection(a.editor.length());
        type("g");
        assertTrue(a.completionPopup.showing);
    }

    // J5: the free plan's 20 completions a day stay in force.
    @Test
    public void freePlanCompletionQuota() {
        // Seeds today's used count at the full 20.
        app.getSharedPreferences("bratedex_settings", 0).edit()
                .putString("completion_quota_day", today()).putInt("completion_quota_used", 20).apply();
        open(null);
        a.editor.setSelection(a.editor.length());
        type("toa");
        assertTrue(a.completionPopup.showing);
        // The popup still opens, but accepting inserts nothing and shows the quota alert instead.
        a.completionPopup.acceptCompletion();
        idle(10);
        assertEquals("var n = 1;\nlog(n);\ntoa", a.editor.getText().toString());
        assertEquals("今日免费补全已用完", ((TextView) latestAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    // J6: snippet chips insert code; a tap on the handle changes the width, which is kept.
    @Test
    public void snippetSidebar() {
        open(null);
        menu(R.id.action_snippets);
        assertEquals(View.VISIBLE, a.snippetPanel.getVisibility());
        a.editor.setSelection(a.editor.length());
        // Chips are found by their label; sleep inserts 'sleep(1000);' at the caret.
        TextView chip = findText((LinearLayout) a.findViewById(R.id.snippet_container), "sleep");
        chip.performClick();
        idle(10);
        assertTrue(a.editor.getText().toString().endsWith("sleep(1000);"));
        View handle = a.findViewById(R.id.snippet_drag_handle);
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        handle.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // The new width is stored under snippet_sidebar_width in editor_prefs; it must equal the
        // field and be positive.
        int saved = app.getSharedPreferences("editor_prefs", 0).getInt("snippet_sidebar_width", 0);
        assertEquals(a.snippetSidebarWidth, saved);
        assertTrue(saved > 0);
    }

    // J7: the symbol bar inserts symbols and ranks them by use; a quote pair puts the caret inside.
    @Test
    public void symbolBar() {
        open(null);
        a.editor.setSelection(a.editor.length());
        LinearLayout bar = a.findViewById(R.id.symbol_container);
        // A quote inserts a pair and leaves the caret between them, one before the end.
        findText(bar, "'").performClick();
        idle(10);
        assertTrue(a.editor.getText().toString().endsWith("''"));
        assertEquals(a.editor.length() - 1, a.editor.getSelectionStart());
        // Use counts are kept per symbol under sym_use_ plus the symbol; here it is 1 after one
        // tap.
        assertEquals(1, app.getSharedPreferences("editor_prefs", 0).getInt("sym_use_'", 0));
        idle(400);
        click(R.id.btn_more_symbols);
        assertTrue(a.symbolPopup.isShowing());
        // Esc closes the symbol popup too.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        assertFalse(a.symbolPopup.isShowing());
    }

    private static TextView findText(android.view.ViewGroup root, String text) {
        // Depth-first: returns the first TextView whose whole text equals the given string, or
        // null.
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof TextView && text.equals(((TextView) c).getText().toString())) return (TextView) c;
            if (c instanceof android.view.ViewGroup) {
                TextView t = findText((android.view.ViewGroup) c, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    // J8: word wrap toggle; the pinch-zoom size is read back from editor_text_size.
    @Test
    public void wordWrapAndSavedTextSize() {
        // Stored in sp; the editor must read it back when it opens.
        app.getSharedPreferences("bratedex_settings", 0).edit().putFloat("editor_text_size", 20f).apply();
        open(null);
        float scaled = app.getResources().getDisplayMetrics().scaledDensity;
        // getTextSize is in pixels, so the sp value is multiplied by scaledDensity.
        assertEquals(20f * scaled, a.editor.getTextSize(), 0.5f);
        View wrap = a.findViewById(R.id.btn_wrap_toggle);
        // Alpha 0.5 means wrap is off; a click turns it on and shows full alpha.
        assertEquals(0.5f, wrap.getAlpha(), 0.01);
        wrap.performClick();
        assertEquals(1f, wrap.getAlpha(), 0.01);
        assertTrue(a.wordWrapEnabled);
    }

    // J8: a two-finger pinch sets the text size (6 to 40 sp) and saves it as editor_text_size.
    @Test
    public void pinchZoomSetsAndSavesTheTextSize() {
        open(null);
        CodeEditorView e = a.editor;
        long t = android.os.SystemClock.uptimeMillis();
        // One finger goes down at (300,300), then a second at (400,400). The second pointer's
        // index goes into the action's high bits.
        e.dispatchTouchEvent(touch(t, t, android.view.MotionEvent.ACTION_DOWN, 300, 300));
        e.dispatchTouchEvent(touch(t, t + 10, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 400));
        for (int i = 1; i <= 10; i++) {
            // Each move spreads both fingers 20 px further apart per axis. After 10 moves they are
            // at (100,100) and (600,600), a span about 5 times the starting 141 px. The size is
            // expected to stop at the 40 sp limit, shown in the hint.
            e.dispatchTouchEvent(touch(t, t + 10 + 20 * i, android.view.MotionEvent.ACTION_MOVE, 300 - 20 * i, 300 - 20 * i, 400 + 20 * i, 400 + 20 * i));
        }
        assertEquals("40 sp", e.hintText);
        e.dispatchTouchEvent(touch(t, t + 300, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 600, 600));
        e.dispatchTouchEvent(touch(t, t + 310, android.view.MotionEvent.ACTION_UP, 100, 100));
        // A second of looper time lets the hint clear and the size be saved after the fingers
        // lift.
        idle(1000);
        float scaled = app.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(40f * scaled, e.getTextSize(), 0.5f);
        // The stored value is in sp, not pixels.
        assertEquals(40f, app.getSharedPreferences("bratedex_settings", 0).getFloat("editor_text_size", 0), 0.01f);
        assertEquals(null, e.hintText);
    }

    private static android.view.MotionEvent touch(long down, long time, int action, float... xy) {
        // xy holds x,y pairs, one per pointer; pointer ids run from 0 to n - 1 in that order.
        int n = xy.length / 2;
        android.view.MotionEvent.PointerProperties[] pp = new android.view.MotionEvent.PointerProperties[n];
        android.view.MotionEvent.PointerCoords[] pc = new android.view.MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new android.view.MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new android.view.MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        // SOURCE_TOUCHSCREEN with finger pointers marks the event as a screen touch for the
        // editor's gesture handling.
        return android.view.MotionEvent.obtain(down, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // J9: format indents by blocks, keeps the caret on its line and is not an undo step.
    @Test
    public void formatCode() {
        open(null);
        a.editor.setText("function f(a){\nif(a){\nlog(a);\n}\nreturn 1;\n}");
        idle(10);
        // The caret goes to the start of the return line, to check that it stays on that line
        // after formatting.
        a.editor.setSelection(a.editor.getText().toString().indexOf("return"));
        // Depth is taken before formatting, to check that formatting adds no undo snapshot.
        int undoDepth = a.undoStack.size();
        menu(R.id.action_format);
        String out = a.editor.getText().toString();
        // Each block level indents by four spaces, and a space goes before an opening brace that
        // follows ')'. 'if(a)' otherwise keeps its spacing.
        assertEquals("function f(a) {\n    if(a) {\n        log(a);\n    }\n    return 1;\n}", out);
        // Start of the caret's line: the last newline before the caret, plus one.
        int lineStart = out.lastIndexOf('\n', a.editor.getSelectionStart() - 1) + 1;
        assertEquals("    return 1;", out.substring(lineStart, out.indexOf('\n', lineStart)));
        assertEquals("格式化完成", ShadowToast.getTextOfLatestToast());
        assertEquals(undoDepth, a.undoStack.size());
    }

    // The formatter keeps strings, comments and regex literals as written.
    @Test
    public void formatKeepsStringsCommentsAndRegexes() {
        open(null);
        // Semicolons and braces inside the string, the comment and the regex would otherwise split
        // lines and indent, so the output must equal the input.
        a.editor.setText("var s='a;{b}';// c;{\nvar r=/[;{]+/g;");
        idle(10);
        menu(R.id.action_format);
        assertEquals("var s='a;{b}';// c;{\nvar r=/[;{]+/g;", a.editor.getText().toString());
    }

    // J10: rename by tapping the toolbar; an empty name becomes 未命名脚本.
    @Test
    public void renameFromTheToolbar() {
        open(null);
        // The toolbar itself is clickable and opens the rename dialog.
        a.findViewById(R.id.toolbar_editor).performClick();
        idle(10);
        AlertDialog dlg = latestAlert();
        EditText input = findEditText(dlg.getWindow().getDecorView());
        // A name of only spaces counts as empty.
        input.setText("  ");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("未命名脚本", a.getTitle().toString());
        assertEquals("未命名脚本", info().name);
    }

    private static EditText findEditText(View v) {
        // Depth-first search for the first EditText in a view tree, or null.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    // J11: running saves first; the free plan's daily runs are checked before anything starts.
    @Test
    public void runSavesAndKeepsTheDailyQuota() {
        // Ten runs already used today are enough to refuse the run.
        app.getSharedPreferences("bratedex_settings", 0).edit()
                .putString("run_quota_day", today()).putInt("run_quota_used", 10).apply();
        open(null);
        a.editor.setSelection(a.editor.length());
        type("log('x');");
        click(R.id.btn_run_editor);
        // The source is saved even though the run is refused.
        assertEquals("var n = 1;\nlog(n);\nlog('x');", repo.readScriptSource(id));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(findText((android.view.ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), "今日免费运行次数已用完"));
        // The refused run is not counted.
        assertEquals(0, info().runCount);
    }

    // J11: with the service not up yet, run starts it and retries after 500 ms (BackgroundTask kind 2).
    @Test
    public void runStartsTheServiceAndRetries() {
        open(null);
        // No service instance, so run must start one.
        DeviceService.instance = null;
        click(R.id.btn_run_editor);
        // Robolectric records the started service without creating it, so the instance stays null.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceService.class.getName(), started.getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_logs).getVisibility());
        // The run is counted and the log panel opened before the service is up.
        assertEquals(1, info().runCount);
        // 600 ms passes the 500 ms retry, which still finds no service and logs a timeout naming
        // the script.
        idle(600);
        assertTrue(a.logText.getText().toString(), a.logText.getText().toString().contains("服务启动超时，未能运行: 签到"));
    }

    // J12: the log panel shows new lines; while hidden they count on the badge; clear empties it.
    @Test
    public void logPanelAndBadge() {
        open(null);
        // Lets startup log lines arrive before the count is taken.
        idle(1000);
        // Two toggles leave the panel hidden, where new lines count on the badge.
        click(R.id.btn_toggle_logs);
        click(R.id.btn_toggle_logs);
        int before = AppLogger.getInstance().getEntries().size();
        AppLogger.getInstance().logInfo("第一行");
        idle(100);
        TextView badge = a.findViewById(R.id.log_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows how many entries arrived since the panel was hidden.
        assertEquals(String.valueOf(AppLogger.getInstance().getEntries().size() - before), badge.getText().toString());
        // Showing the panel hides the badge and lists the lines.
        click(R.id.btn_toggle_logs);
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(a.logText.getText().toString().contains("第一行"));
        AppLogger.getInstance().logInfo("第二行");
        idle(100);
        assertTrue(a.logText.getText().toString().contains("第二行"));
        // Clear empties both the panel text and AppLogger's entries.
        click(R.id.btn_clear_logs);
        assertEquals("", a.logText.getText().toString());
        assertTrue(AppLogger.getInstance().getEntries().isEmpty());
    }

    // J13: import an image into images/, list it, tap it and insert its findImage snippet.
    @Test
    public void importAndInsertTemplateImage() throws Exception {
        open(null);
        click(R.id.btn_toggle_images);
        // With no images yet, the empty label shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_images).getVisibility());
        click(R.id.btn_import_image);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker is wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Uri uri = Uri.parse("content://picker/shot.png");
        // Robolectric's content resolver returns these three bytes for the URI, so the copy has
        // something to read.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle(100);
        // The file is copied under images/, named by the URI's last path segment.
        assertTrue(new File(app.getExternalFilesDir(null), "images/shot.png").exists());
        RecyclerView list = a.findViewById(R.id.recycler_images);
        assertEquals(1, list.getAdapter().getItemCount());
        // Measured and laid out by hand so the row view exists to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        a.editor.setSelection(a.editor.length());
        list.getChildAt(0).performClick();
        idle(10);
        AlertDialog choice = latestAlert();
        // The first choice inserts a findImage call with the file name and the default threshold
        // 0.8.
        choice.getListView().performItemClick(null, 0, 0);
        idle(10);
        assertTrue(a.editor.getText().toString().contains("findImage('shot.png', 0.8)"));
    }

    // J13: crop then insert (CropActivity returns cropped_path); a long press deletes the image.
    @Test
    public void cropThenInsertAndDeleteTemplateImage() throws Exception {
        File images = new File(app.getExternalFilesDir(null), "images");
        images.mkdirs();
        File img = new File(images, "btn.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            out.write(new byte[]{1, 2, 3});
        }
        open(null);
        click(R.id.btn_toggle_images);
        RecyclerView list = a.findViewById(R.id.recycler_images);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        list.getChildAt(0).performClick();
        idle(10);
        // The second choice opens CropActivity on the image's absolute path.
        latestAlert().getListView().performItemClick(null, 1, 1);
        idle(10);
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(img.getAbsolutePath(), crop.getStringExtra("image_path"));
        // The cropped file is never written; only its name, taken from cropped_path, reaches the
        // inserted call.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropped_path", new File(images, "btn_crop.png").getAbsolutePath()));
        idle(10);
        assertTrue(a.editor.getText().toString().contains("findImage('btn_crop.png', 0.8)"));
        click(R.id.btn_toggle_images);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        // A long press on the remaining row asks for confirmation, and the positive button deletes
        // the file.
        list.getChildAt(0).performLongClick();
        idle(10);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(img.exists());
        // btn_crop.png was never created, so deleting btn.png empties the folder and the label
        // shows again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_images).getVisibility());
    }

    // J14 of the issue (11): the screenshot analyzer's generated code is inserted at the caret.
    @Test
    public void insertsTheScreenshotAnalyzersCode() {
        open(null);
        // Caret at 0, so the generated code goes before the existing text.
        a.editor.setSelection(0);
        menu(R.id.action_screenshot_analyzer);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScreenshotAnalyzerActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("generated_code", "click(10, 20);\n"));
        idle(10);
        assertTrue(a.editor.getText().toString().startsWith("click(10, 20);\nvar n = 1;"));
        assertEquals("已插入生成的代码", ShadowToast.getTextOfLatestToast());
    }

    // J15: the AI dialog stays open on an empty request.
    @Test
    public void aiDialogKeepsOpenOnAnEmptyRequest() {
        open(null);
        menu(R.id.action_ai_script);
        AlertDialog dlg = latestAlert();
        // With the request empty, the positive button keeps the dialog open and asks for a request
        // in a toast.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(dlg.isShowing());
        assertEquals("先写需求，例如：打开QQ，点击搜索", ShadowToast.getTextOfLatestToast());
    }

    // J15: with no AI app installed, the prompt (the manual's functions plus the request) is copied.
    @Test
    public void aiRequestWithoutAnAiAppCopiesThePrompt() {
        open(null);
        menu(R.id.action_ai_script);
        AlertDialog dlg = latestAlert();
        findEditText(dlg.getWindow().getDecorView()).setText("打开QQ，点击搜索");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Robolectric's package manager lists no AI app. The request dialog therefore closes, and
        // a second dialog offers to copy the prompt.
        assertFalse(dlg.isShowing());
        AlertDialog none = latestAlert();
        assertEquals("没检测到 AI 应用", ((TextView) none.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The prompt holds manual entries such as ocrFind(keyword) and ends with the request and a
        // newline.
        assertTrue(clip.contains("ocrFind(keyword)"));
        assertTrue(clip.endsWith("打开QQ，点击搜索\n"));
    }

    // J16: the API manual: tabs for the 25 categories, the search filter, the overview.
    @Test
    public void apiManual() {
        open(null);
        menu(R.id.action_api_manual);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals(25, ApiCatalog.categoryNames.length);
        // Manual entries are tagged with their function name, which findViewByTag searches for.
        View clickEntry = ApiCatalog.findViewByTag((android.view.ViewGroup) dlg.getWindow().getDecorView(), "click");
        assertEquals(View.VISIBLE, clickEntry.getVisibility());
        // Search text hides entries that do not contain it, so click's entry goes while
        // ocrFindRegion's stays.
        findEditText(dlg.getWindow().getDecorView()).setText("ocrFind");
        idle(10);
        assertEquals(View.GONE, clickEntry.getVisibility());
        assertEquals(View.VISIBLE, ApiCatalog.findViewByTag((android.view.ViewGroup) dlg.getWindow().getDecorView(), "ocrFindRegion").getVisibility());
        // The overview tab opens a separate dialog with the summary heading.
        findText((android.view.ViewGroup) dlg.getWindow().getDecorView(), "总览").performClick();
        idle(10);
        assertNotNull(findText((android.view.ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), "API 能力总览"));
    }

    // J14: share as text; delete stops, deletes and closes.
    @Test
    public void shareAndDelete() {
        open(null);
        menu(R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser carries the send intent as EXTRA_INTENT, and its text is the whole source.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("var n = 1;\nlog(n);\n", send.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.action_delete_script);
        // Confirming delete finishes the activity and removes the script from the repository.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(a.isFinishing());
        assertEquals(null, info());
    }
}
