/*
 * Opens an image for cropping. It takes a file path from the image_path extra, decodes it into a
 * bitmap and hands it to a CropView. A missing or undecodable file shows a toast and finishes the
 * activity before any listener is wired. The decoded bitmap is recycled in onDestroy.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class CropActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final int NO_FLAG = 0;

    public CropView cropView;
    public Bitmap bitmap;
    public TextView sizeText;
    public String imagePath;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(0xFF2D2D2D);

        // Checked before any view lookup, so finishing here leaves every field except imagePath
        // null.
        imagePath = getIntent().getStringExtra("image_path");
        if (imagePath == null || !new File(imagePath).exists()) {
            Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        cropView = findViewById(R.id.crop_view);
        sizeText = findViewById(R.id.tv_crop_size);

        // decodeFile returns null for data it cannot decode, which leads to the second early exit.
        bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        cropView.setImageBitmap(bitmap);
        cropView.setOnCropRectChangedListener(new MultiCallbackHandler(1, this));

        findViewById(R.id.btn_crop_cancel).setOnClickListener(new CropClickListener(this, 0));
        findViewById(R.id.btn_crop_confirm).setOnClickListener(new CropClickListener(this, 1));

        // post queues the runnable on the view's message queue, so it runs after onCreate returns
        // rather than inside it.
        cropView.post(new BackgroundTaskRunnable(3, this));
    }

    @Override
    public final void onDestroy() {
        // bitmap is null when onCreate finished early, hence the check.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        super.onDestroy();
    }

    /**
     * Reports the box in bitmap pixels, not screen pixels: at fit scale 0.5, a box 60 px wide on
     * screen shows 120 px. getCropRect keeps right at least 4 past left and bottom at least 4 past
     * top, so both numbers are at least 4.
     */
    public final void updateSizeText() {
        int[] cropRect = cropView.getCropRect();
        int w = Math.abs(cropRect[2] - cropRect[0]);
        int h = Math.abs(cropRect[3] - cropRect[1]);
        sizeText.setText(w + " × " + h + " px");
    }

}
