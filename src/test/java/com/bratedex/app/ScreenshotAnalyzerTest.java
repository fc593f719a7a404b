/*
 * Drives ScreenshotAnalyzerActivity under Robolectric's native graphics on a fixed 411×891 dp
 * xxhdpi screen, using PNG screenshots drawn into the app's external images folder. The tests open
 * the picker dialog and choose an image. They then mark actions on ScreenshotCanvasView with
 * synthetic touch events, placed at screen points converted from image pixels by imageToScreen.
 * They check the resulting ActionStep list, the clipboard, the generated script text and the
 * result passed back to the editor. Code generation is unlocked for a member through
 * ScheduleActivityTest.becomeMember. The last test checks that the marked state survives
 * destroying and restarting the activity.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The screenshot analyzer (脚本生成器): picking a screenshot, marking, generating code, kept state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ScreenshotAnalyzerTest {
    Application app;
    File images;
    /**
     * Kept so a test can destroy the activity and then start a new one.
     */
    ActivityController<ScreenshotAnalyzerActivity> controller;
    ScreenshotAnalyzerActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The picker lists this images folder under the app's external files, so every screenshot
        // is written here.
        images = new File(app.getExternalFilesDir(null), "images");
        images.mkdirs();
        // The app's singletons would otherwise keep the previous test's application.
        MembershipManager.instance = null;
        AccountManager.instance = null;
        ScriptRepository.instance = null;
        ScreenCapturer.instance = null;
        // The native graphics runtime sets up its java.nio class references on first use; done from a
        // thumbnail thread instead of the main thread it can abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /** A 400×800 screenshot: dark grey, a red square at (100,200)-(160,260), a blue dot at (300,600). */
    File screenshot(String name, long modified) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF202020);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(100, 200, 160, 260, p);
        p.setColor(Color.BLUE);
        // An 11×11 square centred on (300,600), so the pixel at that point is pure blue.
        c.drawRect(295, 595, 306, 606, p);
        File f = new File(images, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modified time decides the picker's newest-first order.
        f.setLastModified(modified);
        return f;
    }

    /** Signs in a member the way the app's own check reads it (test-only). */
    void member() throws Exception {
        ScheduleActivityTest.becomeMember(app);
    }

    void start() {
        // setup runs the activity through create, start and resume; idling lets its posted work
        // finish.
        controller = Robolectric.buildActivity(ScreenshotAnalyzerActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    Dialog openPicker() {
        activity.findViewById(R.id.btn_import).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Item 0 is the newest file in the picker.
     */
    void pickFirst() {
        Dialog picker = openPicker();
        GridView grid = picker.findViewById(R.id.grid_picker);
        grid.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at screen coordinates; recycling returns it to MotionEvent's pool
        // after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        activity.canvasView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A one-finger gesture from image pixel a to image pixel b (a tap when they are equal). */
    void gesture(int ax, int ay, int bx, int by) {
        float[] s = activity.canvasView.imageToScreen(ax, ay);
        float[] e = activity.canvasView.imageToScreen(bx, by);
        touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
        // Four MOVE events spread evenly from start to end; for a tap they all stay on the same
        // point.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, s[0] + (e[0] - s[0]) * i / 4, s[1] + (e[1] - s[1]) * i / 4);
        }
        touch(MotionEvent.ACTION_UP, e[0], e[1]);
        ShadowLooper.idleMainLooper();
    }

    String clip() {
        // Reads the first item of the primary clip; an empty clipboard makes getPrimaryClip return
        // null here and fail.
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The latest dialog may be the paywall, a confirmation or the code dialog, depending on
     * membership and on the marked action.
     */
    Dialog generate() {
        activity.findViewById(R.id.btn_generate).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    String code(Dialog d) {
        return ((TextView) d.findViewById(R.id.tv_gen_code)).getText().toString();
    }

    @Test
    public void picksScreenshotFromImagesNewestFirst() throws Exception {
        start();
        // With the folder empty, the picker shows a message instead of a grid.
        Dialog empty = openPicker();
        assertTrue(((TextView) empty.findViewById(android.R.id.message)).getText().toString().contains("请先在编辑器中导入图片"));
        empty.dismiss();

        screenshot("old.png", 1_000_000L);
        screenshot("new.png", 2_000_000L);
        // The text file is left out, so the grid counts only the two images.
        new File(images, "notes.txt").createNewFile();
        Dialog picker = openPicker();
        GridView grid = picker.findViewById(R.id.grid_picker);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("new.png", ((File) grid.getAdapter().getItem(0)).getName());
        assertEquals("2张", ((TextView) picker.findViewById(R.id.tv_picker_count)).getText().toString());

        // Position 1 holds the older file because the grid is newest first. Picking it closes the
        // picker and loads the image.
        grid.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(picker.isShowing());
        assertEquals("old.png", activity.imageName);
        assertEquals(View.VISIBLE, activity.canvasView.getVisibility());
        // The mode hint ends with the picked image's size in pixels.
        assertTrue(activity.modeHint.getText().toString().endsWith("400×800"));
    }

    @Test
    public void pickerLongPressCopiesRenamesDeletes() throws Exception {
        screenshot("a.png", 1_000_000L);
        screenshot("b.png", 2_000_000L);
        start();
        Dialog picker = openPicker();
        GridView grid = picker.findViewById(R.id.grid_picker);

        // The long-click listener is called directly. Position 0 is b.png, the newer file, and the
        // menu's first item copies its name.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals("b.png", clip());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's input is found by walking its views. The new name gets .png added,
        // as the file check shows.
        EditText input = findEdit(rename.getWindow().getDecorView());
        input.setText("renamed");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(images, "renamed.png").exists());
        assertFalse(new File(images, "b.png").exists());

        // The picker reopened after the rename; delete a.png from it with confirmation.
        picker = ShadowDialog.getLatestDialog();
        grid = picker.findViewById(R.id.grid_picker);
        // a.png's position is read from the adapter rather than assumed.
        int posA = ((File) grid.getAdapter().getItem(0)).getName().equals("a.png") ? 0 : 1;
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, posA, posA);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(images, "a.png").exists());
    }

    /**
     * Depth-first search that returns the first EditText in a view tree, or null when there is
     * none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void pickerBatchDeleteAndClosingReleasesThumbnails() throws Exception {
        screenshot("a.png", 1_000_000L);
        screenshot("b.png", 2_000_000L);
        start();
        Dialog picker = openPicker();
        GridView grid = picker.findViewById(R.id.grid_picker);
        // The adapter's ImageLoader is held so the test can check, after the picker closes, that
        // its executor was shut down and its cache emptied.
        ImageLoader loader = ((ScreenshotAdapter) grid.getAdapter()).imageLoader;

        picker.findViewById(R.id.btn_picker_batch).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.picker_batch_bar).getVisibility());
        picker.findViewById(R.id.btn_batch_select_all).performClick();
        // Select all ticks both files, and the delete button shows the count.
        assertEquals("删除(2)", ((TextView) picker.findViewById(R.id.btn_batch_delete)).getText().toString());
        picker.findViewById(R.id.btn_batch_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(images, "a.png").exists());
        assertFalse(new File(images, "b.png").exists());
        assertTrue(loader.executor.isShutdown());
        assertEquals(0, loader.cache.size());
    }

    @Test
    public void marksOneActionInEachMode() throws Exception {
        screenshot("shot.png", 1_000_000L);
        start();
        pickFirst();
        ScreenshotCanvasView canvas = activity.canvasView;

        // A tap in click mode records a click at the tapped pixel and shows its coordinates and
        // colour. The background there was drawn as 0xFF202020.
        gesture(50, 60, 50, 60);
        assertEquals("click(50, 60)", activity.actions.get(0).label);
        assertEquals("坐标:(50,60)", activity.coordText.getText().toString());
        assertEquals("#202020", activity.hexText.getText().toString());
        // Long-pressing the coordinate text copies it as shown.
        activity.coordText.performLongClick();
        assertEquals("坐标:(50,60)", clip());

        activity.modeSwipe.performClick();
        // An upward swipe from y 700 to 100; the end y is allowed to be off by one pixel.
        gesture(100, 700, 100, 100);
        ActionStep swipe = activity.actions.get(0);
        // The type codes as the test reads them: 1 for a swipe, 2 for a region.
        assertEquals(1, swipe.type);
        assertEquals(700, swipe.y1);
        assertTrue(Math.abs(swipe.y2 - 100) <= 1);

        activity.modeRegion.performClick();
        gesture(100, 200, 200, 300);
        ActionStep region = activity.actions.get(0);
        assertEquals(2, region.type);
        int w = region.x2 - region.x1;
        // Drag the bottom-right handle 40 px further, then move the whole region by 20 px.
        gesture(region.x2, region.y2, region.x2 + 40, region.y2 + 40);
        assertEquals(w + 40, region.x2 - region.x1, 1);
        int x1 = region.x1;
        gesture((region.x1 + region.x2) / 2, (region.y1 + region.y2) / 2, (region.x1 + region.x2) / 2 + 20, (region.y1 + region.y2) / 2);
        assertEquals(x1 + 20, region.x1, 1);
        LinearLayout row = (LinearLayout) activity.actionsContainer.getChildAt(0);
        row.performLongClick();
        // Long-pressing the action's row copies the region as x, y, width, height.
        assertEquals(region.x1 + ", " + region.y1 + ", " + (region.x2 - region.x1) + ", " + (region.y2 - region.y1), clip());

        activity.modeColor.performClick();
        gesture(130, 230, 130, 230);
        // (130,230) lies inside the red square drawn from (100,200) to (160,260).
        assertEquals("#FF0000", activity.actions.get(0).colorCode);

        activity.modeMultiColor.performClick();
        // Each tap in multi-colour mode adds one point to the same step: red first, then blue.
        gesture(130, 230, 130, 230);
        gesture(300, 600, 300, 600);
        ActionStep multi = activity.actions.get(0);
        assertEquals(2, multi.colorPoints.size());
        assertEquals("#0000FF", multi.pointColors.get(1));
        assertEquals("多点找色 (2点)", multi.label);

        // Clearing empties both the activity's list and the canvas's own copy.
        activity.findViewById(R.id.btn_clear_actions).performClick();
        assertTrue(activity.actions.isEmpty());
        assertTrue(canvas.getActions().isEmpty());
    }

    @Test
    public void pinchZoomKeepsMarksOnThePixels() throws Exception {
        screenshot("shot.png", 1_000_000L);
        start();
        pickFirst();
        ScreenshotCanvasView canvas = activity.canvasView;
        float before = canvas.imageScale;
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0; pp[1].id = 1;
        // Seven two-finger events centred on the view, with the fingers moving apart from 200 px
        // to 920 px. The first event adds pointer 1 by shifting POINTER_DOWN to index 1.
        for (int i = 0; i <= 6; i++) {
            float d = 100 + i * 60;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - d; a.y = cy; b.x = cx + d; b.y = cy;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (i == 0) touch(MotionEvent.ACTION_DOWN, a.x, a.y);
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 2, pp, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
            canvas.dispatchTouchEvent(e);
        }
        touch(MotionEvent.ACTION_UP, cx, cy);
        // The scale must grow by more than half.
        assertTrue(canvas.imageScale > before * 1.5f);
        // After the zoom a tap still lands on the pixel under the finger.
        activity.modeClick.performClick();
        // After the zoom, a tap converted through imageToScreen must still map back to the same
        // pixel.
        gesture(130, 230, 130, 230);
        assertEquals("click(130, 230)", activity.actions.get(0).label);
    }

    @Test
    public void generatesRegionCodeAndInsertsIt() throws Exception {
        screenshot("shot.png", 1_000_000L);
        start();
        pickFirst();
        activity.modeRegion.performClick();
        gesture(100, 200, 160, 260);
        ActionStep r = activity.actions.get(0);
        // The template file name holds the region's left, top, width and height, so it is worked
        // out from the marked step.
        String template = "cj_shot_" + r.x1 + "_" + r.y1 + "_" + (r.x2 - r.x1) + "x" + (r.y2 - r.y1) + ".png";

        // Not a member: the paywall shows and no template is written.
        Dialog gate = generate();
        assertTrue(gate.isShowing());
        assertFalse(new File(images, template).exists());
        gate.dismiss();

        member();
        Dialog confirm = generate();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Bitmap saved = BitmapFactory.decodeFile(new File(images, template).getPath());
        assertEquals(r.x2 - r.x1, saved.getWidth());
        Dialog gen = ShadowDialog.getLatestDialog();
        // The search area is the region grown by a default margin of 20 px on each side, clamped
        // at 0 only on the left and top. For x1 = 100 it starts at 80.
        int left = Math.max(0, r.x1 - 20), top = Math.max(0, r.y1 - 20);
        assertEquals("var fg = findImage('" + template + "', 0.8, {x: " + left + ", y: " + top + ", width: "
                + (r.x2 + 20 - left) + ", height: " + (r.y2 + 20 - top) + "});\nif (fg) {\n    click(fg.x, fg.y);\n}", code(gen));

        ((EditText) gen.findViewById(R.id.et_margin)).setText("0");
        assertTrue(code(gen).contains("{x: " + r.x1 + ", y: " + r.y1 + ", width: " + (r.x2 - r.x1)));
        ((CheckBox) gen.findViewById(R.id.cb_find_all)).setChecked(true);
        assertTrue(code(gen).startsWith("var list = findImages('" + template + "', 0.8, {x: "));
        ((CheckBox) gen.findViewById(R.id.cb_limit_region)).setChecked(false);
        assertEquals(View.GONE, gen.findViewById(R.id.margin_row).getVisibility());
        assertTrue(code(gen).startsWith("var list = findImages('" + template + "', 0.8);"));

        gen.findViewById(R.id.btn_gen_copy).performClick();
        assertEquals(code(gen), clip());
        // Insert finishes the activity with RESULT_OK and puts the shown code in the
        // generated_code extra.
        gen.findViewById(R.id.btn_gen_insert).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(code(gen), shadowOf(activity).getResultIntent().getStringExtra("generated_code"));
    }

    @Test
    public void generatesColourCodeForEachColourMode() throws Exception {
        member();
        screenshot("shot.png", 1_000_000L);
        start();
        pickFirst();
        activity.modeColor.performClick();
        gesture(130, 230, 130, 230);
        Dialog gen = generate();
        assertEquals(View.GONE, gen.findViewById(R.id.cb_find_all).getVisibility());
        // A colour search spans 20 px around the tapped pixel: 130 − 20 = 110, 230 − 20 = 210, and
        // the width is 40. The find-all box is hidden for colours.
        assertEquals("var fc = findColor('#FF0000', 16, {x: 110, y: 210, width: 40, height: 40});\nif (fc) {\n    click(fc.x, fc.y);\n}", code(gen));
        gen.findViewById(R.id.rb_color_point).performClick();
        assertEquals("if (colorsEqual(pointColor(130, 230), '#FF0000', 16)) {\n    click(130, 230);\n}", code(gen));
        assertEquals(View.GONE, gen.findViewById(R.id.margin_row).getVisibility());
        gen.findViewById(R.id.rb_color_all).performClick();
        assertTrue(code(gen).startsWith("var list = findColors('#FF0000', 16, {x: 110, y: 210"));

        activity.modeMultiColor.performClick();
        gesture(130, 230, 130, 230);
        gesture(300, 600, 300, 600);
        gen = generate();
        // Later points are offsets from the first: (300 − 130, 600 − 230) = (170, 370). The area
        // covers both points plus 20 px, from (110,210) to (320,620), which is 210 × 410.
        assertTrue(code(gen).startsWith("var mc = multiColor('#FF0000', [[170, 370, '#0000FF']], 16, {x: 110, y: 210, width: 210, height: 410});"));

        activity.modeClick.performClick();
        gesture(50, 60, 50, 60);
        assertEquals("click(50, 60);", code(generate()));
        activity.modeSwipe.performClick();
        gesture(100, 700, 100, 300);
        // Only the start of the swipe's end y is matched, as 30 followed by one digit, since the
        // end point can land a few pixels from 300.
        assertTrue(code(generate()).matches("swipe\\(100, 700, 100, 30\\d, 300\\);"));
    }

    @Test
    public void editorInsertsTheCodeGeneratedForAColourAtTheCaret() throws Exception {
        member();
        screenshot("shot.png", 1_000_000L);
        String id = ScriptRepository.getInstance(app).addScript("找色", "log(1);\n", "").id;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new android.content.Intent(app, EditorActivity.class).putExtra("script_id", id)).setup().get();
        ShadowLooper.idleMainLooper();
        // The caret sits at the start, so the code goes in before the existing text.
        editor.editor.setSelection(0);
        editor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_screenshot_analyzer));
        // The analyzer is started for a result; its result is handed back to the editor by hand
        // below.
        android.content.Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(ScreenshotAnalyzerActivity.class, started).setup();
        activity = controller.get();
        pickFirst();
        activity.modeColor.performClick();
        gesture(130, 230, 130, 230);
        Dialog gen = generate();
        gen.findViewById(R.id.rb_color_all).performClick();
        gen.findViewById(R.id.btn_gen_insert).performClick();
        shadowOf(editor).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(editor.editor.getText().toString().startsWith(
                "var list = findColors('#FF0000', 16, {x: 110, y: 210, width: 40, height: 40});\n"));
        // The inserted block ends with its closing brace, joined straight to the old text with no
        // newline between them.
        assertTrue(editor.editor.getText().toString().endsWith("}log(1);\n"));
    }

    @Test
    public void generateWithNothingMarkedOnlyTellsSo() throws Exception {
        member();
        screenshot("shot.png", 1_000_000L);
        start();
        pickFirst();
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_generate).performClick();
        assertEquals("没有记录任何操作", ShadowToast.getTextOfLatestToast());
        // The latest dialog is unchanged, so only a toast appeared and no dialog opened.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void keepsStateAcrossLeavingAndWarnsOnForeignSize() throws Exception {
        screenshot("shot.png", 1_000_000L);
        start();
        ScreenCapturer cap = ScreenCapturer.getInstance(app);
        // With the capturer's screen size at 0×0, no size warning shows for the first pick.
        cap.screenWidth = 0;
        cap.screenHeight = 0;
        pickFirst();
        assertEquals(View.GONE, activity.sizeWarning.getVisibility());
        activity.modeMultiColor.performClick();
        gesture(130, 230, 130, 230);
        gesture(300, 600, 300, 600);
        // Set directly so the test can check that a generator option is kept as well.
        activity.limitRegion = false;
        // Ends this activity. The next start must bring back the image, the mode, the actions and
        // the option.
        controller.pause().stop().destroy();

        // A 1080×2400 screen differs from the 400×800 image, so the restored screen warns about
        // the image's size.
        cap.screenWidth = 1080;
        cap.screenHeight = 2400;
        start();
        assertEquals("shot.png", activity.imageName);
        // Mode 4 is the multi-colour mode selected before leaving.
        assertEquals(4, activity.canvasView.getMode());
        ActionStep multi = activity.actions.get(0);
        assertEquals(2, multi.colorPoints.size());
        assertEquals("#0000FF", multi.pointColors.get(1));
        assertFalse(activity.limitRegion);
        assertEquals(View.VISIBLE, activity.coordText.getVisibility());
        assertTrue(activity.sizeWarning.getText().toString().contains("400×800"));
    }
}
