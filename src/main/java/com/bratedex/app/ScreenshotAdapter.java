/*
 * Grid adapter for screenshot thumbnails: each cell is a vertical layout built in code with a
 * fixed-height image and a one-line file name. Thumbnails are looked up in the ImageLoader's
 * LruCache by absolute path. On a miss, a BackgroundTask is queued on the loader's executor with a
 * weak reference to the ImageView. Selection state is shared with the caller through selectedFlags
 * and selectedFiles, which the adapter only reads.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;

public final class ScreenshotAdapter extends BaseAdapter {
    public final ScreenshotAnalyzerActivity activity;
    public final File[] files;
    public final int thumbHeight;
    public final ImageLoader imageLoader;
    /**
     * Only element 0 is read; it switches the selected styling on or off for every cell.
     */
    public final boolean[] selectedFlags;
    /**
     * Files currently drawn as selected, matched with File equality.
     */
    public final LinkedHashSet selectedFiles;

    public ScreenshotAdapter(ScreenshotAnalyzerActivity activity, File[] files, int thumbHeight, ImageLoader imageLoader, boolean[] selectedFlags, LinkedHashSet selectedFiles) {
        this.activity = activity;
        this.files = files;
        this.thumbHeight = thumbHeight;
        this.imageLoader = imageLoader;
        this.selectedFlags = selectedFlags;
        this.selectedFiles = selectedFiles;
    }

    @Override
    public final int getCount() {
        return files.length;
    }

    @Override
    public final Object getItem(int position) {
        return files[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        androidx.appcompat.app.AppCompatActivity activityBase = this.activity;
        float density = activityBase.getResources().getDisplayMetrics().density;
        // Cells are built only when no recycled view is offered. Both fresh and reused cells are
        // then reached through the fixed icon and text1 ids.
        if (convertView == null) {
            // Four dp in pixels, truncated; for example, density 2.75 gives 11 px.
            int dp = (int) (4.0f * density);
            LinearLayout cell = new LinearLayout(activityBase);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp, dp, dp, dp);
            ImageView imageView = new ImageView(activityBase);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(-16119270);
            imageView.setId(android.R.id.icon);
            cell.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbHeight));
            TextView nameView = new TextView(activityBase);
            nameView.setId(android.R.id.text1);
            nameView.setTextColor(-3355444);
            nameView.setTextSize(10.0f);
            nameView.setGravity(Gravity.CENTER);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setPadding(0, dp, 0, 0);
            cell.addView(nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            convertView = cell;
        }
        File file = files[position];
        ImageView thumbView = convertView.findViewById(android.R.id.icon);
        TextView nameText = convertView.findViewById(android.R.id.text1);
        // The view is tagged with its current file's path before any load starts, tying it to the
        // file it now shows.
        thumbView.setTag(file.getAbsolutePath());
        String absolutePath = file.getAbsolutePath();
        ImageLoader imageLoader = this.imageLoader;
        LruCache lruCache = (LruCache) imageLoader.cache;
        Bitmap bitmap = (Bitmap) lruCache.get(absolutePath);
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
        } else {
            // Clearing the image first keeps a recycled cell from showing the previous file's
            // thumbnail while the new one loads.
            thumbView.setImageDrawable(null);
            // The weak reference does not keep the view alive while the load is pending.
            WeakReference weakReference = new WeakReference(thumbView);
            ((ExecutorService) imageLoader.executor).execute(new BackgroundTask(imageLoader, absolutePath, weakReference, 9));
        }
        nameText.setText(file.getName());
        // A file looks selected only when selection display is on and the file is in the set.
        boolean selected = selectedFlags[0] && selectedFiles.contains(file);
        // A new background is built on each bind. Stroke widths are raw pixels, while the corner
        // radius scales with density.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(selected ? -14797488 : -15066578);
        gradientDrawable.setCornerRadius(8.0f * density);
        gradientDrawable.setStroke(selected ? 2 : 1, selected ? -11550209 : -14013874);
        convertView.setBackground(gradientDrawable);
        return convertView;
    }
}
