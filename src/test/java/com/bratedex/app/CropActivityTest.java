/*
 * Runs CropActivity on a 600×900 PNG written to the app's external images folder. The screen is
 * 411×891 dp at xxhdpi, with native graphics so bitmaps have real pixels. drag sends cropView a
 * down, four evenly spaced moves and an up. Tests use it to resize the box by an edge or corner,
 * move it by its middle, or pan the image from a point outside the box. Confirm should return
 * RESULT_OK with cropped_path naming "cj_button_WxH.png", where W and H match getCropRect; cancel
 * returns RESULT_CANCELED.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The crop screen the editor's image panel opens with image_path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CropActivityTest {
    CropActivity activity;

    /**
     * Writes an empty 600×900 image as button.png, passes its path as image_path, and idles the
     * looper so loading and layout finish before any touch.
     */
    CropActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "images");
        dir.mkdirs();
        File src = new File(dir, "button.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, CropActivity.class).putExtra("image_path", src.getPath());
        activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * For a drag from x 100 to 300 the moves land at 150, 200, 250 and 300, then the up at 300,
     * with events 10 ms apart.
     */
    void drag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        activity.cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            activity.cropView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        activity.cropView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    String sizeText() {
        return ((TextView) activity.findViewById(R.id.tv_crop_size)).getText().toString();
    }

    @Test
    public void cropsMovedAndResizedBoxIntoImages() throws Exception {
        start();
        CropView v = activity.cropView;
        // The tests read the array as image pixels in the order left, top, right, bottom, so width
        // is r[2]-r[0].
        int[] r = v.getCropRect();
        // The size label shows "W × H px" and is expected to match the rectangle from the start.
        assertEquals((r[2] - r[0]) + " × " + (r[3] - r[1]) + " px", sizeText());

        // Shrink from the bottom-right corner, then move the box by its middle.
        drag(v.cropRight, v.cropBottom, v.cropRight - 200, v.cropBottom - 150);
        // Grabbing the middle of the box moves it without changing its size.
        drag((v.cropLeft + v.cropRight) / 2, (v.cropTop + v.cropBottom) / 2,
                (v.cropLeft + v.cropRight) / 2 - 100, (v.cropTop + v.cropBottom) / 2 - 100);
        r = v.getCropRect();
        int w = r[2] - r[0], h = r[3] - r[1];
        // The label follows the box after both the resize and the move.
        assertEquals(w + " × " + h + " px", sizeText());

        activity.findViewById(R.id.btn_crop_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("cropped_path");
        // The output name combines the source name "button" with the cropped width and height.
        assertEquals("cj_button_" + w + "x" + h + ".png", new File(path).getName());
        Bitmap out = BitmapFactory.decodeFile(path);
        // The saved bitmap has exactly the rectangle's size, so the rectangle is cut from the
        // source pixels without scaling.
        assertEquals(w, out.getWidth());
        assertEquals(h, out.getHeight());
    }

    @Test
    public void panAndZoomedOutBoxIsCutToTheImage() throws Exception {
        start();
        CropView v = activity.cropView;
        // Pan the image far to the right: the box now hangs over the image's left edge.
        drag(10, v.getHeight() - 10, 10 + 400, v.getHeight() - 10);
        // Panning leaves part of the box outside the image on the left, and getCropRect cuts it
        // back to column 0.
        int[] r = v.getCropRect();
        assertEquals(0, r[0]);
        activity.findViewById(R.id.btn_crop_confirm).performClick();
        Bitmap out = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("cropped_path"));
        assertEquals(r[2] - r[0], out.getWidth());
        // The clipped width can never exceed the 600-pixel source.
        assertTrue(out.getWidth() <= 600);
    }

    @Test
    public void anEdgeDraggedPastTheBorderLeavesTheOppositeEdge() throws Exception {
        start();
        CropView v = activity.cropView;
        // Keeps the opposite edges to show they do not move when the near edges are pushed too
        // far.
        float right = v.cropRight, bottom = v.cropBottom;
        // Pulls the left edge to x -200, outside the view, then the top edge to y -200.
        drag(v.cropLeft, (v.cropTop + v.cropBottom) / 2, -200, (v.cropTop + v.cropBottom) / 2);
        drag((v.cropLeft + v.cropRight) / 2, v.cropTop, (v.cropLeft + v.cropRight) / 2, -200);
        // Each dragged edge stops at 0 while the opposite edge stays where it was.
        assertEquals(0f, v.cropLeft, 0f);
        assertEquals(right, v.cropRight, 0f);
        assertEquals(0f, v.cropTop, 0f);
        assertEquals(bottom, v.cropBottom, 0f);
    }

    @Test
    public void editorInsertsTheCroppedTemplate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the repository singleton so the script list starts empty for this test.
        ScriptRepository.instance = null;
        File dir = new File(app.getExternalFilesDir(null), "images");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "button.png"))) {
            Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The new script's id is what EditorActivity needs in script_id to open it.
        String id = ScriptRepository.getInstance(app).addScript("找图", "", "").id;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(app, EditorActivity.class).putExtra("script_id", id)).setup().get();
        ShadowLooper.idleMainLooper();
        // Opens the image panel so its list shows button.png.
        editor.findViewById(R.id.btn_toggle_images).performClick();
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView list = editor.findViewById(R.id.recycler_images);
        list.measure(0, 0);
        // Hand layout makes the list bind its first row, which is then clicked to open its action
        // menu.
        list.layout(0, 0, 1000, 300);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getListView().performItemClick(null, 1, 1);
        // The editor starts CropActivity for a result, so the intent is taken from the for-result
        // queue.
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(CropActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        int[] r = activity.cropView.getCropRect();
        activity.findViewById(R.id.btn_crop_confirm).performClick();
        // Hands the crop screen's result code and intent back to the editor, as the system would
        // after it finishes.
        shadowOf(editor).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        String name = "cj_button_" + (r[2] - r[0]) + "x" + (r[3] - r[1]) + ".png";
        // The editor inserts a findImage call naming the cropped file with a 0.8 argument.
        assertTrue(editor.editor.getText().toString().contains("findImage('" + name + "', 0.8)"));
        // The panel now lists two images, the original and the cropped copy.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void cancelReturnsNothing() throws Exception {
        start();
        // Cancel finishes without a result intent.
        activity.findViewById(R.id.btn_crop_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
