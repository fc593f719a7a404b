/*
 * Drives the log list activity and its viewer dialog through Robolectric. It checks that script
 * and crash logs are listed newest first, deleted and cleared, and covers the viewer's line index,
 * level badges, member-only filters, wrap toggle, horizontal and minimap scrolling, paging, and
 * copy and open exports. Log files are written straight into the external script_logs folder with
 * pinned modified times. list() then builds the activity, and open() taps a row, pulls the
 * LogPanel out of the dialog's copy button listener and waits for its index. Filtering needs
 * membership, granted midway by member(), so membership singletons are reset before each test.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;


/** Issue 8 jobs 1-3: the log list, the log viewer (index, levels, filters, wrap, scroll), copy and open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LogViewerTest {
    /**
     * Indexes into six entries: the three header lines form one entry with no level icon, then
     * there is one entry per icon, with the unprefixed continued line folded into the warning
     * entry before it. Each of the five icons appears once.
     */
    static final String LOG = "脚本: demo\n时间: 2026-01-01 12:00:00\n----\n"
            + "[12:00:00] ℹ️ 开始执行: demo\n[12:00:01] 📝 hello\n[12:00:02] ⚠️ warn one\ncontinued\n"
            + "[12:00:03] ❌ error one\n[12:00:04] 💬 prompt\n";
    Application app;
    File logDir;

    @Before
    public void setUp() {
        // Clearing the membership and account singletons makes each test start signed out, which
        // the gate check relies on before member() is called.
        MembershipManager.instance = null;
        AccountManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        logDir = new File(app.getExternalFilesDir(null), "script_logs");
        logDir.mkdirs();
        // BrateDexApp's crash-upload thread of the test before can leave Robolectric's external folder
        // pointing at that test's folder, with its script logs in it.
        for (File dir : new File[] {logDir, new File(app.getFilesDir(), "crash"), new File(app.getExternalFilesDir(null), "crash")}) {
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete();
        }
    }

    /**
     * Writes UTF-8 text and pins the file's modified time, so the order between files does not
     * depend on how fast they were written.
     */
    File write(File dir, String name, String text, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(modified);
        return f;
    }

    /**
     * Polls for up to 20 seconds, idling the main looper between 20 ms sleeps so results the
     * viewer posts from its index and page loads reach the panel; a final idle flushes the last
     * pass.
     */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first TextView whose text starts with the given text, or
     * null; badge and button labels are found by their leading words.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Signs in a member the way the app's own check reads it (test-only). */
    void member() throws Exception {
        ScheduleActivityTest.becomeMember(app);
    }

    CrashLogActivity list() {
        // The activity is set up and the looper idled so the first file listing is in logs before
        // any assertion reads it.
        CrashLogActivity a = Robolectric.buildActivity(CrashLogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Taps row pos of the list and waits until the viewer has applied its index. */
    LogPanel open(CrashLogActivity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.recycler_crash_logs);
        // The list is measured and laid out by hand at 1000x2000 so
        // findViewHolderForAdapterPosition has bound holders to return.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog gives no direct handle to its LogPanel, so the panel is read from the click
        // listener on the copy button.
        LogPanel panel = ((LogExportClickListener) shadowOf(find(d.getWindow().getDecorView(), "复制")).getOnClickListener()).panel;
        await(() -> panel.indexLoaded);
        return panel;
    }

    @Test
    public void scriptsRunFromTheAppAreListedAndOpen() throws Exception {
        // A fresh repository and logger make the two scripts run here the only source of script
        // logs.
        ScriptRepository.instance = null;
        AppLogger.instance = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_crash_logs);
        assertEquals(CrashLogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // DeviceService is created and started so DeviceService.instance is there for runScript
        // below.
        Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        ScriptRepository repo = ScriptRepository.getInstance(app);
        for (String[] s : new String[][]{{"甲", "log('hello 甲'); console.warn('小心');"}, {"乙", "console.error('坏了');"}}) {
            ScriptManager.ScriptInfo info = repo.addScript(s[0], s[1], "");
            DeviceService.instance.runScript(info.id, info.name, s[1], null);
            // Waits both for the engine to stop and for DeviceService to drop its engine entry, so
            // each run has fully ended before the next starts.
            await(() -> !ScriptEngine.isRunning(info.id) && !DeviceService.instance.engines.containsKey(info.id));
            // Keeps the runs over a second apart; log names carry second-resolution stamps, and
            // the second script then sorts as newest and is listed first.
            Thread.sleep(1100);
        }
        CrashLogActivity a = list();
        assertEquals(2, a.logs.size());
        assertEquals("乙", a.logs.get(0).detailLabel);
        assertEquals("甲", a.logs.get(1).detailLabel);
        // Row 1 is the first script; its single console.warn call gives the one level-1 entry.
        LogPanel panel = open(a, 1);
        assertEquals(1, panel.levelCounts[1]);
        assertEquals(1, panel.levelCounts[2]);
        // Every index is requested, then the wait is on the last one before all cached lines are
        // joined and searched.
        for (int i = 0; i < panel.lineCount; i++) panel.requestPage(i);
        await(() -> panel.lineCache.get(panel.lineCount - 1) != null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < panel.lineCount; i++) shown.append(panel.lineCache.get(i)).append('\n');
        assertTrue(shown.toString().contains("📝 hello 甲"));
        assertTrue(shown.toString().contains("⚠️ 小心"));
    }

    @Test
    public void listShowsBothTabsNewestFirstDeletesAndClears() throws Exception {
        // The file names carry stamps that become the time labels; the first row's label is the
        // newer file's stamp reformatted.
        write(logDir, "log_20260101_120000_old.txt", "脚本: old\n", 1_000_000L);
        write(logDir, "log_20260102_120000_new.txt", "脚本: new\n", 2_000_000L);
        // The crash file sits in the internal crash folder and shows only under the crash tab,
        // labelled by its exception line.
        write(new File(app.getFilesDir(), "crash"), "crash_20260103_080000.txt",
                "Crash Time: 2026-01-03 08:00:00\nThread: main\n\njava.lang.IllegalStateException: x\n", 3_000_000L);
        CrashLogActivity a = list();
        assertEquals(2, a.logs.size());
        assertEquals("new", a.logs.get(0).detailLabel);
        assertEquals("2026-01-02 12:00:00", a.logs.get(0).timeLabel);

        a.findViewById(R.id.tab_crash).performClick();
        assertEquals(1, a.logs.size());
        assertTrue(a.logs.get(0).detailLabel.contains("IllegalStateException"));
        a.findViewById(R.id.tab_script).performClick();

        RecyclerView rv = a.findViewById(R.id.recycler_crash_logs);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Long-pressing row 1, the older script log, asks for confirmation; accepting removes both
        // the row and its file.
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.logs.size());
        assertFalse(new File(logDir, "log_20260101_120000_old.txt").exists());

        // Clear-all also confirms first; afterwards the folder is empty and the empty view is
        // shown.
        a.findViewById(R.id.btn_clear_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, logDir.listFiles().length);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());

        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewerIndexesEntriesAddsBadgesGatesFiltersAndWraps() throws Exception {
        write(logDir, "log_20260101_120000_demo.txt", LOG, 1_000_000L);
        LogPanel panel = open(list(), 0);
        assertEquals(6, panel.lineCount);
        assertEquals("[1, 1, 1, 1, 1]", java.util.Arrays.toString(panel.levelCounts));
        // One badge per level. Child 1 is the warning badge, and the filter result below shows
        // that child 0 is the error badge.
        assertEquals(5, panel.containerLayout.getChildCount());
        assertEquals("⚠️ 警告 1", ((TextView) panel.containerLayout.getChildAt(1)).getText().toString());
        // Entry 3 keeps its continuation line, joined by a newline, and its trailing newline is
        // dropped.
        await(() -> panel.lineCache.get(3) != null);
        assertEquals("[12:00:02] ⚠️ warn one\ncontinued", panel.lineCache.get(3));

        // Not a member: the gate shows and nothing is filtered.
        panel.containerLayout.getChildAt(1).performClick();
        assertNull(panel.filteredLines);
        assertEquals(6, panel.adapter.getItemCount());

        member();
        // As a member, tapping the warning badge and then the error badge hides both levels,
        // leaving entries 0, 1, 2 and 5.
        panel.containerLayout.getChildAt(1).performClick();
        panel.containerLayout.getChildAt(0).performClick();
        // The unknown-level header entry always stays; warning and error are hidden.
        assertEquals("[0, 1, 2, 5]", java.util.Arrays.toString(panel.filteredLines));
        // Tapping the error badge again brings errors back while warnings stay hidden, so 6 - 1 =
        // 5 rows.
        panel.containerLayout.getChildAt(0).performClick();
        assertEquals(5, panel.adapter.getItemCount());
    }

    @Test
    public void wrapToggleAndHorizontalScrollOfWideRows() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Forty entries, each over 1500 characters, make rows far wider than the 1000-pixel
        // scroller.
        for (int i = 0; i < 40; i++) sb.append("[12:00:00] 📝 wide ").append("x".repeat(1500)).append(' ').append(i).append('\n');
        write(logDir, "log_20260101_120000_wide.txt", sb.toString(), 1_000_000L);
        LogPanel panel = open(list(), 0);
        await(() -> panel.lineCache.get(0) != null);
        // The scroller is measured and laid out by hand at 1000x1500 so the panel has a viewport
        // width to compare row widths against.
        panel.fastScroller.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        panel.fastScroller.layout(0, 0, 1000, 1500);
        panel.bindVisibleLines(true);
        await(() -> panel.recyclerView.getChildCount() > 0 && ((LogLineHolder) panel.recyclerView
                .getChildViewHolder(panel.recyclerView.getChildAt(0))).lineIndex == 0);
        // maxOffset becomes positive only once visible rows are bound and wider than the viewport.
        panel.updateHorizontalRange();
        assertTrue(panel.fastScroller.maxOffset > 0);
        // An offset of 150 moves each visible row left by 150 pixels through translationX; the row
        // TextView is stored as the item view's tag.
        panel.fastScroller.setOffset(150);
        TextView row = (TextView) panel.recyclerView.getChildAt(0).getTag();
        assertEquals(-150f, row.getTranslationX(), 0.1f);

        View wrap = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "换行");
        // Toggling wrap sets filterActive and resets both the scroller offset and the row
        // translation to zero.
        wrap.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.filterActive);
        assertEquals(0, panel.fastScroller.offset);
        assertEquals(0f, row.getTranslationX(), 0.1f);
    }

    @Test
    public void longLogPagesIn() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Three thousand one-line entries are far more than a single page holds.
        for (int i = 0; i < 3000; i++) sb.append("[12:00:00] ℹ️ line ").append(i).append('\n');
        write(logDir, "log_20260101_120000_long.txt", sb.toString(), 1_000_000L);
        LogPanel panel = open(list(), 0);
        assertEquals(3000, panel.lineCount);
        // Asking for 2500 also caches 2496, so a page load fills neighbouring entries and not only
        // the one requested.
        panel.requestPage(2500);
        await(() -> panel.lineCache.get(2500) != null);
        assertEquals("[12:00:00] ℹ️ line 2500", panel.lineCache.get(2500));
        assertEquals("[12:00:00] ℹ️ line 2496", panel.lineCache.get(2496));

        // Scrolling shows the minimap; dragging its thumb to the bottom brings the last entries.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // After the looper settles, a 600-pixel scroll moves scrollOffset and fades the minimap in
        // past 0.9 alpha.
        panel.recyclerView.scrollBy(0, 600);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(panel.scrollOffset > 0);
        assertTrue(panel.minimapView.alpha > 0.9f);
        ScrollbarView bar = panel.minimapView;
        // The scrollbar is drawn into a throwaway bitmap first so verticalBounds has a thumb
        // position for the touch to aim at.
        bar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(bar.getWidth(), bar.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        float x = bar.verticalBounds.centerX(), y = bar.verticalBounds.centerY();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(bar.draggingVertical);
        // Dragging the thumb far below the view ends with the last entry, 2999, in view.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, x, 100000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, x, 100000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(2999, panel.layoutManager.findLastVisibleItemPosition());
    }

    @Test
    public void copyAndOpenWholeAndFiltered() throws Exception {
        write(logDir, "log_20260101_120000_demo.txt", LOG, 1_000_000L);
        CrashLogActivity a = list();
        LogPanel panel = open(a, 0);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Unfiltered copy puts the whole file, exactly equal to LOG, on the clipboard.
        find(root, "复制").performClick();
        await(() -> cm.hasPrimaryClip());
        assertEquals(LOG, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // Unfiltered open goes through a chooser that wraps an ACTION_VIEW intent on a content URI
        // in raw mode.
        find(root, "打开").performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("raw", view.getStringExtra("log_view_mode"));

        member();
        // With the warning badge toggled, copy and open both work on the filtered entries.
        panel.containerLayout.getChildAt(1).performClick();
        find(root, "复制").performClick();
        await(() -> "已复制筛选后的日志".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("warn one"));

        find(root, "打开").performClick();
        // Filtered open first writes an export file, showing a progress hint and clearing
        // exporting when it is done.
        assertTrue(panel.hintView.getText().toString().startsWith("正在生成筛选后的日志"));
        await(() -> !panel.exporting);
        chooser = shadowOf(a).getNextStartedActivity();
        view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("filtered", view.getStringExtra("log_view_mode"));
        // Reports 6 source entries and 5 shown, with the warning entry removed.
        assertEquals(6, view.getIntExtra("log_view_source_entries", 0));
        assertEquals(5, view.getIntExtra("log_view_shown_entries", 0));
        // Exactly one log_view_*_log.txt export is left in the cache folder, holding the error
        // entry but not the warning.
        File[] out = a.getCacheDir().listFiles((d, n) -> n.startsWith("log_view_") && n.endsWith("_log.txt"));
        assertEquals(1, out.length);
        String text = new String(Files.readAllBytes(out[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("error one") && !text.contains("warn one"));
    }

    @Test
    public void indexRules() throws Exception {
        // The activity serves only as the context for building a LogPanel directly.
        CrashLogActivity a = list();
        // A continuation line, an icon outside the 32-byte head, an unterminated last line.
        File f = write(logDir, "rules.txt", "[01:02:03] ❌ a\nmore\n[01:02:04] " + "z".repeat(30) + " ❌ late\n"
                + "[01:02:05] ⚠️ w\n[01:02:06] 💬 end", 1L);
        // buildLineIndex is called synchronously here, without opening any dialog.
        index.LineIndex idx = new LogPanel(a, f, false).buildLineIndex();
        // The unterminated last line is an entry of its own, with its own level.
        assertEquals(4, idx.count);
        // Levels by entry: 0 for the error, -1 where 30 z's after the 11-byte stamp push the icon
        // past byte 32, 1 for the warning and 4 for the last icon.
        assertEquals("[0, -1, 1, 4]", java.util.Arrays.toString(idx.levels));
        // Entry 0 spans its own line and the continuation line, newlines included.
        assertEquals("[01:02:03] ❌ a\nmore\n".getBytes(StandardCharsets.UTF_8).length, idx.lengths[0]);
        // Entries are contiguous: each starts where the previous one ends, and the last ends at
        // the file length even though it has no newline.
        for (int i = 1; i < 4; i++) assertEquals(idx.starts[i - 1] + idx.lengths[i - 1], idx.starts[i]);
        assertEquals(f.length(), idx.starts[3] + idx.lengths[3]);
        // levelCounts skips the -1 entry, leaving one each at levels 0, 1 and 4.
        assertEquals("[1, 1, 0, 0, 1]", java.util.Arrays.toString(idx.levelCounts));

        // An entry is cut once it reaches 16 KB, on the next UTF-8 character start (15 + 3k >= 16384).
        f = write(logDir, "long.txt", "[00:00:01] ❌ " + "中".repeat(8000) + "\n", 1L);
        idx = new LogPanel(a, f, false).buildLineIndex();
        assertEquals(2, idx.count);
        assertEquals(16386, idx.lengths[0]);
        assertEquals(f.length(), idx.starts[1] + idx.lengths[1]);

        // formatLogTime turns the stamp after the prefix into a date-time label and returns a name
        // lacking the prefix unchanged.
        assertEquals("2026-01-03 08:00:00", CrashLogActivity.formatLogTime("crash_20260103_080000.txt", "crash_"));
        assertEquals("odd.txt", CrashLogActivity.formatLogTime("odd.txt", "crash_"));
    }
}
