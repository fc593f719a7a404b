/*
 * Handles the crop screen's buttons: mode 0 closes it with no result, and other modes cut the
 * selected rectangle out of the activity's bitmap, write it as a PNG in an images folder under the
 * app's external files directory, and return its absolute path in the cropped_path extra with
 * RESULT_OK.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Click handler for {@code CropActivity}: mode 0 closes the screen, any
 * other mode saves the selected region and returns its path.
 */
public final class CropClickListener implements View.OnClickListener {
    public final CropActivity activity;
    public final int mode;

    public CropClickListener(CropActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            // Cancel: just close
            int no = CropActivity.NO_FLAG;
            activity.finish();
        } else {
            // Confirm: getCropRect / size checks / createBitmap / save / setResult / finish
            int[] rect = activity.cropView.getCropRect();
            // The corners may come in either order, so the minimum gives the top-left and the
            // absolute difference the size; for example {50,80,10,20} gives x 10, y 20, width 40
            // and height 60.
            int cx = Math.min(rect[0], rect[2]), cy = Math.min(rect[1], rect[3]);
            int cw = Math.abs(rect[2] - rect[0]), ch = Math.abs(rect[3] - rect[1]);
            // Clamp
            cx = Math.max(0, Math.min(cx, activity.bitmap.getWidth() - 1));
            cy = Math.max(0, Math.min(cy, activity.bitmap.getHeight() - 1));
            // The size is cut so the region ends inside the bitmap: x 90 in a 100-wide bitmap
            // leaves a width of at most 10.
            cw = Math.min(cw, activity.bitmap.getWidth() - cx);
            ch = Math.min(ch, activity.bitmap.getHeight() - cy);
            // A region under 4 pixels on either side is rejected and the screen stays open.
            if (cw < 4 || ch < 4) {
                Toast.makeText(activity, "选区太小", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Bitmap cropped = Bitmap.createBitmap(activity.bitmap, cx, cy, cw, ch);
                // Save into the app's own "images" folder
                File dir = new File(activity.getExternalFilesDir(null), "images");
                if (!dir.exists()) dir.mkdirs(); // Ensure directory exists
                String originalName = new File(activity.imagePath).getName();
                int dot = originalName.lastIndexOf('.');
                // A name whose only dot is at index 0, such as .png, is kept whole as the base.
                String baseName = dot > 0 ? originalName.substring(0, dot) : originalName;
                String outName = "cj_" + baseName + "_" + cw + "x" + ch + ".png";
                File out = new File(dir, outName);
                FileOutputStream fos = new FileOutputStream(out);
                cropped.compress(Bitmap.CompressFormat.PNG, 100, fos); fos.close();

                Intent ri = new Intent();
                ri.putExtra("cropped_path", out.getAbsolutePath());
                activity.setResult(Activity.RESULT_OK, ri);
                activity.finish();
            } catch (Exception e) {
                Toast.makeText(activity, "裁剪失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
