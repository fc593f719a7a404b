/*
 * Drives MainActivity under Robolectric against a real ScriptRepository in the app's external
 * files dir, covering browsing, creating, renaming, copying, moving, deleting, searching, running
 * and .rpkg export and import. setUp clears the shared singletons and the scripts directory so
 * each test starts from an empty store, and it points ApiClient's base URLs at a closed local
 * port. Helpers build a fixed tree of one folder, two scripts and one image, open the activity and
 * flush the main looper, lay out the RecyclerView so rows exist, and drive the latest AlertDialog
 * by list position or typed text. Steps that hop to a background executor submit an empty task and
 * wait on it, then idle the main looper, so posted UI work has landed before the asserts.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the launcher opens it: browse, new script/folder, script and folder menus, search, .rpkg. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Fetched again in setUp after the singleton is cleared, so it loads the emptied scripts
     * directory.
     */
    private ScriptRepository repo;
    /**
     * Image template directory; tree() writes btn.png here, and export and import read and write
     * it.
     */
    private File images;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These singletons outlive a single test in the same JVM, so clearing them makes each
        // getInstance reload from the freshly cleared storage.
        ScriptRepository.instance = null;
        MembershipManager.instance = null;
        AccountManager.instance = null;
        ScheduleStore.instance = null;
        // nothing may leave the machine: the config/profile requests of onCreate go to a closed local port
        ApiClient.apiBaseUrls[0] = "http://127.0.0.1:9";
        ApiClient.apiBaseUrls[1] = "http://127.0.0.1:9";
        // start from an empty store: the application may have seeded the samples already
        deleteTree(new File(app.getExternalFilesDir(null), "scripts"));
        // Must come after the delete, or the repository would keep scripts seeded earlier.
        repo = ScriptRepository.getInstance(app);
        images = new File(app.getExternalFilesDir(null), "images");
        images.mkdirs();
    }

    /**
     * Removes children first because File.delete fails on a non-empty directory; for a missing
     * path listFiles returns null, and the failed delete is ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** root: folder 工具 (helper), script 主程序 that runs helper and finds btn.png. */
    private void tree() throws Exception {
        repo.addFolder("工具", "");
        repo.addScript("helper", "log('help');", "工具");
        // 主程序 names helper through runScript and btn.png through findImage; export follows both
        // references, and import rewrites them on a name clash.
        repo.addScript("主程序", "runScript('helper');\nvar p = findImage('btn.png', 0.8);\nif (p) click(p.x, p.y);", "");
        // The bytes only need to exist here; later tests write other bytes to the same path to
        // check whether an import copies the image.
        Files.write(new File(images, "btn.png").toPath(), new byte[]{1, 2, 3});
    }

    private void becomeMember() throws Exception {
        // Reuses the schedule suite's helper, so both suites grant membership the same way.
        ScheduleActivityTest.becomeMember(app);
    }

    private static MainActivity open(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible; idling afterwards
        // runs the work onCreate posted, such as the first list load.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static View row(MainActivity a, int pos) {
        RecyclerView rv = a.scriptList;
        // Robolectric does no layout on its own, so the list is measured and laid out at a fixed
        // 1080×4000 to bind the rows; an unbound position returns a null holder and the itemView
        // access throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static int indexOf(MainActivity a, String name) {
        for (int i = 0; i < a.scriptAdapter.items.size(); i++) {
            Object o = a.scriptAdapter.items.get(i);
            // Adapter items mix folders and scripts; anything that is not a FolderInfo is cast to
            // ScriptInfo.
            String n = o instanceof ScriptManager.FolderInfo ? ((ScriptManager.FolderInfo) o).name : ((ScriptManager.ScriptInfo) o).name;
            if (n.equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Appends the text of each visible TextView depth first, each followed by a newline, so a
        // breadcrumb reads as "根目录\n›\n工具\n"; the children of a ViewGroup are walked whatever its
        // visibility.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static AlertDialog dialog() {
        // The cast holds only while the latest dialog is an androidx AlertDialog; any other dialog
        // throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks item i of the latest list dialog (menu or folder picker). */
    private static void pick(int i) {
        // performItemClick with a null view still fires the list's item listener for position i,
        // just as a tap on that row would.
        dialog().getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the latest input dialog and presses its positive button. */
    private static void enter(String name) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_dialog_input)).setText(name);
        // A refused name leaves the same dialog showing, so enter can be called on it again with
        // the next name.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ScriptManager.ScriptInfo script(String folder, String name) {
        // Reads the repository rather than the adapter, so the result reflects stored state; it is
        // null when nothing matches.
        for (ScriptManager.ScriptInfo s : repo.getScripts()) if (s.folder.equals(folder) && s.name.equals(name)) return s;
        return null;
    }

    @Test
    public void appStartSeedsTheSampleScripts() throws Exception {
        ((BrateDexApp) app).onCreate();
        repo = ScriptRepository.getInstance(app);
        assertEquals(List.of("", "示例脚本"), repo.folderPaths());
        List<ScriptManager.ScriptInfo> samples = repo.listScriptsInFolder("示例脚本");
        // The sample folder holds exactly 12 scripts, and each one must call at least one name
        // from SyntaxHighlighter.API_NAMES followed by "(".
        assertEquals(12, samples.size());
        for (ScriptManager.ScriptInfo s : samples) {
            String src = repo.readScriptSource(s.id);
            boolean usesApi = false;
            for (String name : SyntaxHighlighter.API_NAMES) usesApi |= src.contains(name + "(");
            assertTrue(s.name, usesApi);
        }
        assertTrue(new File(app.getExternalFilesDir(null), "images").isDirectory());
        MainActivity a = open(null);
        // A folder row shows its name and its script count on separate lines.
        assertTrue(text(row(a, 0)).contains("示例脚本\n12 个脚本"));
    }

    @Test
    public void browseFoldersBreadcrumbBackAndRefresh() throws Exception {
        tree();
        MainActivity a = open(null);
        // The root shows two items, the folder 工具 first and then the script 主程序.
        assertEquals(2, a.scriptAdapter.getItemCount());
        assertTrue(a.scriptAdapter.items.get(0) instanceof ScriptManager.FolderInfo);
        row(a, 0).performClick();
        assertEquals("工具", a.currentPath);
        assertEquals("工具", a.getTitle().toString());
        assertEquals("根目录\n›\n工具\n", text(a.breadcrumbContainer));
        assertEquals("helper", ((ScriptManager.ScriptInfo) a.scriptAdapter.items.get(0)).name);
        // Child 0 of the breadcrumb is the root crumb; clicking it returns to the path "".
        a.breadcrumbContainer.getChildAt(0).performClick();
        assertEquals("", a.currentPath);
        row(a, 0).performClick();
        // Back inside a subfolder goes up one level instead of closing the screen.
        a.onBackPressed();
        assertEquals("", a.currentPath);
        assertEquals("BrateDex", a.getTitle().toString());
        // the 1 s refresh picks up a script added behind the list's back
        repo.addScript("后台新增", "log(1);", "");
        // Moving the looper clock forward by 1100 ms fires the periodic refresh once, and it lists
        // the new script.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(3, a.scriptAdapter.getItemCount());
    }

    @Test
    public void newFolderChecksTheNameAndNewScriptOpensTheEditor() throws Exception {
        tree();
        MainActivity a = open(null);
        // In the add button's chooser, position 0 is a new script and position 1 is a new folder.
        a.addFab.performClick();
        pick(1);
        enter("");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        enter("a/b");
        assertEquals("名称不能包含 /", ShadowToast.getTextOfLatestToast());
        // Both refused names kept the dialog open and reported the problem in a toast.
        assertTrue(dialog().isShowing());
        enter("脚本库");
        assertFalse(dialog().isShowing());
        assertTrue(repo.folderPaths().contains("脚本库"));
        // The root now lists three items: 工具, 脚本库 and 主程序.
        assertEquals(3, a.scriptAdapter.getItemCount());

        a.addFab.performClick();
        pick(0);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        ScriptManager.ScriptInfo created = script("", "新脚本");
        assertEquals(created.id, editor.getStringExtra("script_id"));
        // A new script is named 新脚本, starts with a template that calls toast(, and its id is
        // passed to the editor as script_id.
        assertTrue(repo.readScriptSource(created.id).contains("toast("));

        // tapping a row opens it in the editor, without a search query outside search
        row(a, indexOf(a, "主程序")).performClick();
        editor = shadowOf(a).getNextStartedActivity();
        assertEquals(script("", "主程序").id, editor.getStringExtra("script_id"));
        assertNull(editor.getStringExtra("editor_search_query"));
    }

    @Test
    public void scriptMenuRenamesCopiesMovesAndDeletes() throws Exception {
        tree();
        ScriptManager.ScriptInfo main = script("", "主程序");
        ScheduleStore schedules = ScheduleStore.getInstance(app);
        ScheduleManager.ScheduleTask task = new ScheduleManager.ScheduleTask();
        // A daily task pointing at 主程序 lets the delete step check that the script's tasks are
        // removed along with it.
        task.id = "t1";
        task.scriptId = main.id;
        task.scriptName = main.name;
        task.type = ScheduleManager.ScheduleTask.TYPE_DAILY;
        schedules.tasks.add(task);
        schedules.saveTasks();
        MainActivity a = open(null);

        // The script menu used here has rename at 0, copy at 1, move at 2 and delete at 3.
        row(a, indexOf(a, "主程序")).findViewById(R.id.btn_script_menu).performClick();
        pick(0);
        // A name of only a space is refused with 无效名称, and the dialog stays up for the next name.
        enter(" ");
        assertEquals("无效名称", ShadowToast.getTextOfLatestToast());
        enter("入口");
        // main is the object the repository holds, so the rename shows through it, and the source
        // stays unchanged.
        assertEquals("入口", main.name);
        assertTrue(repo.readScriptSource(main.id).startsWith("runScript('helper');"));

        row(a, indexOf(a, "入口")).findViewById(R.id.btn_script_menu).performClick();
        pick(1);
        pick(1); // folder picker: 根目录, 工具
        // A copy keeps the name and appends " 副本", placed in the folder picked from the list.
        assertNotNull(script("工具", "入口 副本"));
        assertEquals("已复制到工具", ShadowToast.getTextOfLatestToast());

        // A long press on the row opens the same script menu as its menu button.
        row(a, indexOf(a, "入口")).performLongClick();
        pick(2);
        pick(1);
        assertEquals("工具", main.folder);
        // After the move the root holds only the folder 工具.
        assertEquals(1, a.scriptAdapter.getItemCount());

        row(a, 0).performClick();
        row(a, indexOf(a, "入口")).findViewById(R.id.btn_script_menu).performClick();
        pick(3);
        // Confirming removes the entry, the .js file under scriptsDir and the one schedule task,
        // and the toast reports that task count.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(script("工具", "入口"));
        assertFalse(new File(repo.scriptsDir, main.id + ".js").exists());
        assertTrue(schedules.tasks.isEmpty());
        assertEquals("已删除（含1个定时任务）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderMenuRenamesMovesAndDeletes() throws Exception {
        tree();
        repo.addFolder("子", "工具");
        repo.addScript("深层", "log(2);", "工具/子");
        repo.addFolder("目标", "");
        MainActivity a = open(null);

        row(a, indexOf(a, "工具")).findViewById(R.id.btn_folder_menu).performClick();
        // Folder menu position 0 renames; the new name is carried into every nested folder path
        // and into the folder of each script below it.
        pick(0);
        enter("库");
        assertTrue(repo.folderPaths().containsAll(List.of("库", "库/子")));
        assertFalse(repo.folderPaths().contains("工具"));
        assertNotNull(script("库", "helper"));
        assertNotNull(script("库/子", "深层"));

        row(a, indexOf(a, "库")).findViewById(R.id.btn_folder_menu).performClick();
        // Folder menu position 1 moves the folder through the folder picker.
        pick(1);
        // it cannot be moved into itself: the picker offers 根目录 and 目标 only
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        pick(1);
        // The move carries the whole subtree, so 子 and its script 深层 end up under 目标/库.
        assertTrue(repo.folderPaths().containsAll(List.of("目标/库", "目标/库/子")));
        assertNotNull(script("目标/库/子", "深层"));

        // navigateTo enters 目标 directly, without tapping its row.
        a.navigateTo("目标");
        row(a, indexOf(a, "库")).findViewById(R.id.btn_folder_menu).performClick();
        pick(2);
        // The confirmation counts scripts in the whole subtree: helper and 深层.
        assertTrue(text(dialog().getWindow().getDecorView()).contains("包含 2 个脚本"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting removes the folder, its subfolders and their scripts, leaving only 目标 and the
        // script 主程序.
        assertEquals(List.of("", "目标"), repo.folderPaths());
        assertEquals(1, repo.getScripts().size());
    }

    /**
     * Advances the looper 350 ms for the delayed search after typing, flushes searchExecutor with
     * an empty task so the search has finished, then idles the main looper so the list update it
     * posted is applied.
     */
    private static void search(MainActivity a, String q) throws Exception {
        a.searchInput.setText(q);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(350));
        a.searchExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchByNameAndInCodeWithSnippets() throws Exception {
        tree();
        MainActivity a = open(null);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ShadowLooper.idleMainLooper();
        assertTrue(a.searchMode);
        // Name matching ignores case: "HELP" finds helper, and the result row also shows its
        // folder 工具.
        search(a, "HELP");
        assertEquals(1, a.scriptAdapter.getItemCount());
        assertTrue(text(row(a, 0)).contains("helper\n工具\n"));

        // findimage occurs only in script source, so with code search off nothing matches and the
        // empty state shows.
        search(a, "findimage");
        assertEquals(0, a.scriptAdapter.getItemCount());
        assertEquals("没有匹配的脚本", a.emptyStateView.getText().toString());
        assertEquals(View.VISIBLE, a.emptyStateView.getVisibility());

        // Ticking the code search box reruns the current query without retyping it, so only the
        // executor and the looper need flushing.
        a.searchCodeCheckBox.setChecked(true);
        a.searchExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, a.scriptAdapter.getItemCount());
        // snippetMatches is keyed by script id: first is the folder label (根目录 for the root),
        // second is a code excerpt that begins with "… ".
        StringPair match = a.scriptAdapter.snippetMatches.get(script("", "主程序").id);
        assertEquals("根目录", match.first);
        assertTrue(match.second, match.second.startsWith("… ") && match.second.contains("findImage('btn.png'"));
        assertEquals(View.GONE, a.emptyStateView.getVisibility());
        // the row opens the editor on the match
        row(a, 0).performClick();
        assertEquals("findimage", shadowOf(a).getNextStartedActivity().getStringExtra("editor_search_query"));

        // a result of an older request is dropped
        ArrayList<Object> stale = new ArrayList<>(repo.getScripts());
        // A result tagged with an id older than searchRequestId is dropped, so a slow earlier
        // search cannot replace the current list.
        new ScriptListUpdate(a, a.searchRequestId - 1, "", stale, new HashMap()).run();
        assertEquals(1, a.scriptAdapter.getItemCount());

        // 在文件夹中显示: back to the folder, the row highlighted
        row(a, 0).findViewById(R.id.btn_script_menu).performClick();
        // In search results, script menu position 0 leaves search mode, opens the script's folder
        // and marks its row as selectedId.
        pick(0);
        assertFalse(a.searchMode);
        assertEquals("", a.currentPath);
        assertEquals(script("", "主程序").id, a.scriptAdapter.selectedId);
    }

    @Test
    public void exportIsForMembersOnly() throws Exception {
        tree();
        MainActivity a = open(null);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        ShadowLooper.idleMainLooper();
        // A non-member gets the paywall dialog, and selection mode is not entered.
        assertFalse(a.scriptAdapter.selectionMode);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("「脚本打包导出」是会员功能"));
        try {
            // buildExport refuses on its own with IllegalStateException, whatever the screen does.
            RpkgArchive.buildExport(a, repo.getScripts(), new ArrayList<>());
            throw new AssertionError("built for a non-member");
        } catch (IllegalStateException expected) {
        }
    }

    /** Exports 主程序 from the list (as a member) into out; returns the activity. */
    private MainActivity exportMain(File out) throws Exception {
        becomeMember();
        MainActivity a = open(null);
        // Binds the row before selection mode starts, so the long-press check below uses a holder
        // bound earlier.
        row(a, indexOf(a, "主程序"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        assertEquals(View.VISIBLE, a.exportBottomBar.getVisibility());
        // A row bound before selection mode no longer opens the script menu on a long press.
        Dialog before = ShadowDialog.getLatestDialog();
        row(a, indexOf(a, "主程序")).performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        row(a, indexOf(a, "主程序")).performClick();
        // The confirm button shows how many scripts are selected.
        assertEquals("导出 (1)", a.exportConfirmButton.getText().toString());
        a.exportConfirmButton.performClick();
        ShadowActivity.IntentForResult save = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("BrateDex_scripts.rpkg", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The save target comes back as a file Uri; the write runs on ioExecutor, which the empty
        // task below waits for.
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        a.ioExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void exportFollowsDependenciesAndImages() throws Exception {
        tree();
        File out = new File(app.getCacheDir(), "out.rpkg");
        MainActivity a = exportMain(out);
        // Selecting one script exports two, since runScript pulls in helper, plus the one image
        // that findImage refers to.
        assertEquals("已导出 2 个脚本，1 张图片", ShadowToast.getTextOfLatestToast());
        // exporting is cleared once the write has finished.
        assertFalse(a.exporting.get());
        try (ZipFile zip = new ZipFile(out)) {
            for (String e : List.of("manifest.json", "index.json", "folders.json", "scripts/主程序.js", "scripts/helper.js", "images/btn.png")) {
                assertNotNull(e, zip.getEntry(e));
            }
            String index = new String(zip.getInputStream(zip.getEntry("index.json")).readAllBytes(), StandardCharsets.UTF_8);
            // index.json records each script's folder, so helper keeps 工具 inside the package.
            assertTrue(index, index.contains("\"name\":\"helper\",\"file\":\"helper\",\"folder\":\"工具\""));
            String manifest = new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(manifest, manifest.contains("\"scriptCount\":2") && manifest.contains("\"imageCount\":1"));
        }
    }

    @Test
    public void importRenamesClashesAndRewritesReferences() throws Exception {
        tree();
        File pkg = new File(app.getCacheDir(), "in.rpkg");
        exportMain(pkg);
        // the template changed since: the package's btn.png must not overwrite it
        Files.write(new File(images, "btn.png").toPath(), new byte[]{9, 9});

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pkg));
        // An ACTION_VIEW intent for the package opens the import preview as soon as the screen
        // starts.
        MainActivity a = open(view);
        String preview = text(dialog().getWindow().getDecorView());
        assertTrue(preview, preview.contains("脚本 (2)") && preview.contains("📂 工具/") && preview.contains("图片模板: 1 个"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 导入到根目录
        ShadowLooper.idleMainLooper();
        assertEquals("已导入 2 个脚本，1 张图片", ShadowToast.getTextOfLatestToast());
        // Names already taken get " (2)", and references in the imported source are rewritten to
        // the new names of both the script and the image.
        ScriptManager.ScriptInfo copy = script("", "主程序 (2)");
        assertNotNull(script("工具", "helper (2)"));
        String src = repo.readScriptSource(copy.id);
        assertTrue(src, src.startsWith("runScript('helper (2)');\nvar p = findImage('btn (2).png', 0.8);"));
        assertTrue(new File(images, "btn (2).png").isFile());

        // from the menu, into a folder picked from the list; an identical image is not copied again
        Files.write(new File(images, "btn.png").toPath(), new byte[]{1, 2, 3});
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        ShadowActivity.IntentForResult openDoc = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openDoc.intent.getAction());
        shadowOf(a).receiveResult(openDoc.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pkg)));
        ShadowLooper.idleMainLooper();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 导入到文件夹
        ShadowLooper.idleMainLooper();
        // Position 1 of the folder picker is 工具.
        pick(1); // 工具
        assertNotNull(script("工具", "主程序"));
        // The package's folders are rebuilt beneath the chosen folder, so helper lands in 工具/工具;
        // nothing clashes there, so the names stay as they are.
        assertNotNull(script("工具/工具", "helper"));
        // The toast leaves out images when none were copied, as btn.png is identical again.
        assertEquals("已导入 2 个脚本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBrokenPackageIsRefused() throws Exception {
        File bad = new File(app.getCacheDir(), "bad.rpkg");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // The package can also arrive as the string extra rpkg_uri; a file that is not a zip gets
        // an error toast and the activity finishes.
        Intent intent = new Intent().putExtra("rpkg_uri", Uri.fromFile(bad).toString());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法读取包: "));
        assertTrue(a.isFinishing());
    }

    @Test
    public void runButtonKeepsItsGatesAndRunsThroughTheService() throws Exception {
        repo.addScript("计数", "log('一次');", "");
        repo.addScript("截图", "captureScreen();", "");
        MainActivity a = open(null);
        // a script that uses the screen asks for the capture consent first; refusing it runs nothing
        row(a, indexOf(a, "截图")).findViewById(R.id.btn_run).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        // Cancelling the capture consent shows a toast and clears scriptAwaitingCapture, so the
        // script is not run later.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
        assertNull(a.scriptAwaitingCapture);
        // the free runs of the day are used up: the paywall instead of a run
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        // Today's date key with 10 runs used marks the daily free quota as spent, so ▶ shows the
        // paywall instead of running.
        app.getSharedPreferences("bratedex_settings", 0).edit().putString("run_quota_day", today).putInt("run_quota_used", 10).commit();
        row(a, indexOf(a, "计数")).findViewById(R.id.btn_run).performClick();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("今日免费运行次数已用完"));
        // with runs left, ▶ hands the script to DeviceService and the list counts the finished run
        app.getSharedPreferences("bratedex_settings", 0).edit().putInt("run_quota_used", 0).commit();
        // The service is created before the tap, so the run can be handed to it.
        Robolectric.buildService(DeviceService.class).create();
        ScriptManager.ScriptInfo counted = script("", "计数");
        row(a, indexOf(a, "计数")).findViewById(R.id.btn_run).performClick();
        // The run finishes on another thread, so this polls up to 100 times 50 ms, idling the main
        // looper each time, until runCount goes up.
        for (int i = 0; i < 100 && counted.runCount == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, counted.runCount);
    }

    @Test
    public void menuOpensTheOtherScreensAndStopsAll() throws Exception {
        MainActivity a = open(null);
        Map<Integer, Class<?>> links = Map.of(R.id.action_profile, ProfileActivity.class, R.id.action_schedule, ScheduleActivity.class,
                R.id.action_settings, SettingsActivity.class, R.id.action_file_manager, FileManagerActivity.class,
                R.id.action_crash_logs, CrashLogActivity.class);
        // Each menu entry in the map must start exactly its own screen, checked against the next
        // started intent.
        for (Map.Entry<Integer, Class<?>> e : links.entrySet()) {
            a.onOptionsItemSelected(new RoboMenuItem(e.getKey()));
            assertEquals(e.getValue().getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_api_manual));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Stop all reports by toast; exit finishes the activity.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_all));
        assertEquals("已停止全部脚本", ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertTrue(a.isFinishing());
    }
}
