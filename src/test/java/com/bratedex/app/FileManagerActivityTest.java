/*
 * Robolectric tests drive FileManagerActivity through its real entry points (the main screen's
 * menu intent, row taps, row menus, long-press selection and back presses) against the app's
 * external files folder. They check the listing order, navigation state, started intents, dialogs
 * and toasts. setUp empties the folder, clears the shared singletons and FileProvider's cache so
 * each test starts fresh. The helpers write dated fixture files, lay out rows so they can be
 * clicked, pick row-menu entries by index, and flatten a view tree's text for substring
 * assertions.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The file manager as the main menu's 文件管理 opens it: browse, open, row menu, selection mode. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    /**
     * The app's external files directory, emptied before each test; every fixture lives under it,
     * and the content URIs asserted below map it to the external_files path.
     */
    private File root;

    @Before
    public void setUp() throws Exception {

        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // start from an empty folder: the app makes its own (images/) at start
        for (File f : root.listFiles()) FileManagerActivity.deleteRecursively(f);
        // Nulling these static instances makes any getInstance call in this test build a new
        // object for this test's application instead of reusing one from an earlier test.
        ScheduleStore.instance = null;
        MembershipManager.instance = null;
        AccountManager.instance = null;
        ScriptRepository.instance = null;
        // FileProvider keeps the external folder it saw first; Robolectric gives each test a new one
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is read by reflection; setAccessible lets get(null) read the static field
        // whatever its access modifier.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        // Cleanup is shared with ScheduleActivityTest so both suites leave the same state behind.
        ScheduleActivityTest.cleanUp();
    }

    /**
     * Creates missing parent folders, writes the text as UTF-8 and sets the modification time,
     * which the listing order depends on: a file dated now lists above one dated now - 60_000.
     */
    private static File write(File f, String text, long modified) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        f.setLastModified(modified);
        return f;
    }

    private static FileManagerActivity open() {
        // setup() runs create, start and resume; idling the main looper then runs work posted
        // during setup before the test inspects the activity.
        FileManagerActivity a = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Reads the adapter's items in display order, so list equality checks the ordering as well as
     * the contents.
     */
    private static List<String> names(FileManagerActivity a) {
        List<String> out = new ArrayList<>();
        for (FileEntry e : a.adapter.items) out.add(e.name);
        return out;
    }

    private static View row(FileManagerActivity a, String name) {
        // indexOf gives -1 when the name is absent, which fails the assertion with the message
        // "<name> listed".
        int pos = names(a).indexOf(name);
        assertTrue(name + " listed", pos >= 0);
        return row(a.recyclerView, pos);
    }

    static View row(RecyclerView rv, int pos) {
        // A RecyclerView creates no view holders until it is measured and laid out; an exact 1080
        // by 4000 size is tall enough for these small listings, so
        // findViewHolderForAdapterPosition finds the row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static AlertDialog latestAlert() {
        // Idling first lets a dialog shown through posted work be registered before
        // getLatestDialog is read.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseMenuItem(FileManagerActivity a, String rowName, int which) {
        row(a, rowName).findViewById(R.id.btn_file_menu).performClick();
        AlertDialog menu = latestAlert();
        // which is both the list position and the id; for a file row the tests use 1 rename, 2
        // copy path, 3 share and 4 details, while for a folder row 2 is delete.
        menu.getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Each TextView (buttons and EditTexts included) adds its text and a newline, then
        // children are visited in order, so a breadcrumb bar reads "Files\n›\nAlpha\n".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void browsesFoldersFirstThenNewestFilesWithBreadcrumbsBackAndUp() throws Exception {
        long now = System.currentTimeMillis();
        // The fixtures are an empty folder, a nested folder, and three files dated now, one minute
        // ago and two minutes ago; shot.png is a real 400 by 300 PNG so a thumbnail can be decoded
        // from it.
        new File(root, "beta").mkdirs();
        write(new File(root, "Alpha/inner/deep.txt"), "x", now);
        write(new File(root, "old.txt"), "old", now - 60_000);
        write(new File(root, "new.js"), "log(1)", now);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(root, "shot.png"))) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        new File(root, "shot.png").setLastModified(now - 120_000);
        // from the app's start: the main screen's menu 文件管理
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns true only when the menu item was handled; the intent it started is
        // reused below, so the file manager opens just as it would from the main screen.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_file_manager));
        Intent intent = shadowOf(main).getNextStartedActivity();
        FileManagerActivity a = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();


        // scripts/ is the script store's own folder
        assertEquals(Arrays.asList("Alpha", "beta", "scripts", "new.js", "old.txt", "shot.png"), names(a));
        // Alpha holds only the inner folder, so its description counts one item.
        assertEquals("1 项", a.adapter.items.get(0).description);
        // Position 3 is new.js, the first file after the three folders; the expected value is the
        // tint for its type.
        assertEquals(0xFF4CAF50, a.adapter.items.get(3).iconTint);
        // an image gets its own thumbnail, untinted; other files the tinted icon of their type
        android.widget.ImageView thumb = row(a, "shot.png").findViewById(R.id.iv_file_icon);
        assertTrue(thumb.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(null, thumb.getColorFilter());
        assertTrue(((android.widget.ImageView) row(a, "new.js").findViewById(R.id.iv_file_icon)).getColorFilter() != null);


        // Tapping a folder row enters it and sets the action bar title to the folder's name.
        row(a, "Alpha").performClick();
        assertEquals(new File(root, "Alpha"), a.currentDir);
        assertEquals("Alpha", a.getSupportActionBar().getTitle().toString());
        row(a, "inner").performClick();
        assertEquals(Arrays.asList("deep.txt"), names(a));
        String crumbs = text(a.breadcrumbContainer);
        // The crumbs start from the root label "Files", with a separator between each level.
        assertEquals("Files\n›\nAlpha\n›\ninner\n", crumbs);

        // an ancestor crumb jumps back to it; back goes up one level, then leaves the screen
        ((LinearLayout) a.breadcrumbContainer).getChildAt(2).performClick();
        // Child 2 is the Alpha crumb (0 is Files, 1 is the separator), so the click moved up from
        // inner to Alpha.
        assertEquals(new File(root, "Alpha"), a.currentDir);
        // The first back goes from Alpha to the root, which restores the screen title; the second
        // back, at the root, finishes the activity.
        a.onBackPressed();
        assertEquals(root, a.currentDir);
        assertEquals("文件管理", a.getSupportActionBar().getTitle().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapOpensRpkgInMainScreenAndOtherFilesThroughChooserOrDetails() throws Exception {
        write(new File(root, "exports/pack.rpkg"), "PK", System.currentTimeMillis());
        write(new File(root, "notes.txt"), "hello", System.currentTimeMillis());
        write(new File(root, "blob.bin"), "0101", System.currentTimeMillis());
        // A fake viewer registered for ACTION_VIEW on text/plain gives notes.txt a target;
        // blob.bin gets no registered handler, and the test expects the details dialog for it
        // instead.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        FileManagerActivity a = open();
        row(a, "notes.txt").performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The authority is the app's fileprovider and external_files stands for the root folder,
        // followed by the file's path relative to it.
        assertEquals("content://com.bratedex.app.fileprovider/external_files/notes.txt", view.getData().toString());
        assertEquals("org.example.viewer", view.getPackage());
        // The test expects the view intent pinned to the viewer's package and the chooser to carry
        // an empty initial-intents array.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        row(a, "blob.bin").performClick();
        assertTrue(text(latestAlert().getWindow().getDecorView()).contains("文件名: blob.bin"));

        row(a, "exports").performClick();
        row(a, "pack.rpkg").performClick();
        // An .rpkg is not opened through a chooser: the URI goes to MainActivity as the rpkg_uri
        // string extra and the file manager finishes.
        Intent toMain = shadowOf(a).getNextStartedActivity();
        assertEquals("com.bratedex.app.MainActivity", toMain.getComponent().getClassName());
        assertEquals("content://com.bratedex.app.fileprovider/external_files/exports/pack.rpkg",
                toMain.getStringExtra("rpkg_uri"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void exportedRpkgTappedHereOpensTheMainScreenImportPreview() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ScheduleActivityTest.becomeMember(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A real package holding one script is built and written through RpkgArchive, so the main
        // screen has something it can parse.
        ScriptManager.ScriptInfo script = ScriptRepository.getInstance(app).addScript("打包脚本", "log('包')", "");
        bundle.ExportBundle export = RpkgArchive.buildExport(main, Arrays.asList(script), new ArrayList<String>());
        File pkg = new File(root, "exports/mine.rpkg");
        pkg.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pkg)) {
            RpkgArchive.writePackage(export, out);
        }

        FileManagerActivity a = open();
        row(a, "exports").performClick();
        row(a, "mine.rpkg").performClick();
        Intent toMain = shadowOf(a).getNextStartedActivity();
        // The intent the file manager started is fed to a new MainActivity; after idling, its
        // latest dialog should be the import preview with a count line and one bullet for the
        // script.
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        ShadowLooper.idleMainLooper();
        String preview = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(preview, preview.contains("导入脚本包") && preview.contains("脚本 (1)") && preview.contains("· 打包脚本"));
    }

    @Test
    public void rowMenuRenamesCopiesSharesShowsDetailsAndDeletesRecursively() throws Exception {

        // a.txt is newer than b.txt, and dir holds two files, one of them a level deeper.
        write(new File(root, "a.txt"), "A", System.currentTimeMillis());
        write(new File(root, "b.txt"), "B", System.currentTimeMillis() - 1000);
        write(new File(root, "dir/sub/x.txt"), "X", System.currentTimeMillis());
        write(new File(root, "dir/y.txt"), "Y", System.currentTimeMillis());
        FileManagerActivity a = open();

        // rename: refused when empty, containing '/' or taken; done otherwise
        chooseMenuItem(a, "a.txt", 1);
        // Menu entry 1 opens a rename dialog filled with the current name.
        AlertDialog rename = latestAlert();
        EditText input = rename.findViewById(R.id.et_dialog_input);
        assertEquals("a.txt", input.getText().toString());
        // Whitespace-only input is rejected as empty; each rejection shows a toast.
        input.setText("  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("x/y.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("名称不能包含 /", ShadowToast.getTextOfLatestToast());
        input.setText("b.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("已存在同名文件或文件夹", ShadowToast.getTextOfLatestToast());
        // After a rejection the dialog stays open, so the positive button does not dismiss it by
        // itself.
        assertTrue(rename.isShowing());
        input.setText("c.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("已重命名", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(new File(root, "c.txt").exists());
        // The listing is refreshed after a rename.
        assertTrue(names(a).contains("c.txt"));

        chooseMenuItem(a, "c.txt", 2);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy path puts the absolute path on the clipboard.
        assertEquals(new File(root, "c.txt").getAbsolutePath(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        chooseMenuItem(a, "c.txt", 3);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing sends the file's content URI as EXTRA_STREAM, typed text/plain for a .txt file.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.parse("content://com.bratedex.app.fileprovider/external_files/c.txt"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        chooseMenuItem(a, "c.txt", 4);
        String details = text(latestAlert().getWindow().getDecorView());
        // The path is shown relative to the root, and c.txt holds the single byte "A", hence "1
        // B".
        assertTrue(details, details.contains("路径: /c.txt") && details.contains("大小: 1 B") && details.contains("类型: .txt"));

        // a folder's menu is rename, copy path, delete; delete counts files recursively
        chooseMenuItem(a, "dir", 2);
        AlertDialog confirm = latestAlert();
        // dir/sub/x.txt and dir/y.txt make 2; the sub folder itself is not counted.
        assertTrue(text(confirm.getWindow().getDecorView()).contains("文件夹「dir」包含 2 个文件，将全部删除"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(root, "dir").exists());
        // c.txt kept a.txt's newer date through the rename, so it still lists above b.txt.
        assertEquals(Arrays.asList("c.txt", "b.txt"), names(a));
    }

    @Test
    public void longPressSelectsThenSelectAllAndBatchDeleteAfterConfirm() throws Exception {
        write(new File(root, "one.log"), "1", System.currentTimeMillis());
        write(new File(root, "two.log"), "2", System.currentTimeMillis() - 1000);
        write(new File(root, "keep/three.log"), "3", System.currentTimeMillis());
        FileManagerActivity a = open();

        // performLongClick returns true when handled; the long press starts selection mode with
        // that row already selected and shows the bottom bar.
        assertTrue(row(a, "one.log").performLongClick());
        assertEquals(View.VISIBLE, a.bottomActionBar.getVisibility());
        assertTrue(a.adapter.selectionMode);
        assertEquals("删除 (1)", a.batchDeleteButton.getText().toString());
        // in selection mode a tap toggles instead of opening
        row(a, "two.log").performClick();
        assertEquals("删除 (2)", a.batchDeleteButton.getText().toString());

        // Select all also takes the keep folder, making 3, and the button switches to its deselect
        // label.
        a.selectAllButton.performClick();
        assertEquals("删除 (3)", a.batchDeleteButton.getText().toString());
        assertEquals("取消全选", a.selectAllButton.getText().toString());
        a.batchDeleteButton.performClick();
        AlertDialog confirm = latestAlert();
        // The confirmation separates one folder holding one file from the two loose files.
        assertTrue(text(confirm.getWindow().getDecorView()).contains("确定删除 1 个文件夹（含 1 个文件） 和 2 个文件？"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The toast counts top-level items, so the folder counts as 1 of the 3.
        assertEquals("已删除 3 项", ShadowToast.getTextOfLatestToast());
        assertEquals(0, root.listFiles().length);
        assertFalse(a.adapter.selectionMode);
        assertEquals(View.GONE, a.bottomActionBar.getVisibility());
        // Deleting everything empties the root, so the empty view is shown and selection mode
        // ends.
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
    }

    @Test
    public void backLeavesSelectionModeBeforeGoingUp() throws Exception {
        write(new File(root, "d/e.txt"), "e", System.currentTimeMillis());
        FileManagerActivity a = open();
        row(a, "d").performClick();
        row(a, "e.txt").performLongClick();
        // The first back only leaves selection mode and stays in d; only the next back goes up to
        // the root.
        a.onBackPressed();
        assertFalse(a.adapter.selectionMode);
        assertEquals(View.GONE, a.bottomActionBar.getVisibility());
        assertEquals(new File(root, "d"), a.currentDir);
        a.onBackPressed();
        assertEquals(root, a.currentDir);
    }


    @Test
    public void deleteRecursivelyRemovesNestedTreesAndCountFilesCountsOnlyFiles() throws Exception {
        File tree = new File(root, "t");
        write(new File(tree, "a/b/c.txt"), "c", 0);
        write(new File(tree, "a/d.txt"), "d", 0);
        new File(tree, "empty/deeper").mkdirs();
        // Only c.txt and d.txt count; folders, including the empty chain empty/deeper, are not
        // counted.
        assertEquals(2, FileManagerActivity.countFiles(tree));
        // The test expects 0 once the whole tree is gone and 1 for a path that does not exist.
        assertEquals(0, FileManagerActivity.deleteRecursively(tree));
        assertFalse(tree.exists());
        assertEquals(1, FileManagerActivity.deleteRecursively(new File(root, "missing")));
        // 1536 / 1024 = 1.5, shown with one decimal and the KB unit.
        assertEquals("1.5 KB", FileManagerActivity.formatFileSize(1536));
        // A double extension such as .tar.xz falls back to the generic binary type.
        assertEquals("application/octet-stream", FileManagerActivity.getMimeType("a.tar.xz"));
    }
}
