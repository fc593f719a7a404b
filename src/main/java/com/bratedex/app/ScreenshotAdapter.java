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

/**
 * Grid of screenshot thumbnails backed by a fixed File array. Thumbnails load through a shared LRU
 * cache and executor.
 */
public final class ScreenshotAdapter extends BaseAdapter {
    public final ScreenshotAnalyzerActivity activity;
    public final File[] files;
    public final int thumbHeight;
    public final ImageLoader imageLoader;
    public final boolean[] selectedFlags;
    public final LinkedHashSet selectedFiles;

    public ScreenshotAdapter(ScreenshotAnalyzerActivity screenshotAnalyzerActivity, File[] fileArr, int i, ImageLoader imageLoader, boolean[] zArr, LinkedHashSet linkedHashSet) {
        this.activity = screenshotAnalyzerActivity;
        this.files = fileArr;
        this.thumbHeight = i;
        this.imageLoader = imageLoader;
        this.selectedFlags = zArr;
        this.selectedFiles = linkedHashSet;
    }

    @Override
    public final int getCount() {
        return files.length;
    }

    @Override
    public final Object getItem(int i) {
        return files[i];
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        androidx.appcompat.app.AppCompatActivity activityBase = this.activity;
        float f = activityBase.getResources().getDisplayMetrics().density;
        if (convertView == null) {
            // 4dp in pixels, truncated. For example, density 2.75 gives 11 px.
            int dp = (int) (4.0f * f);
            LinearLayout linearLayout = new LinearLayout(activityBase);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.setPadding(dp, dp, dp, dp);
            ImageView imageView = new ImageView(activityBase);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(-16119270);
            // The fixed ids let a recycled row find its views again below.
            imageView.setId(android.R.id.icon);
            linearLayout.addView(imageView, new LinearLayout.LayoutParams(-1, thumbHeight));
            TextView textView2 = new TextView(activityBase);
            textView2.setId(android.R.id.text1);
            textView2.setTextColor(-3355444);
            textView2.setTextSize(10.0f);
            textView2.setGravity(17);
            textView2.setMaxLines(1);
            textView2.setEllipsize(TextUtils.TruncateAt.END);
            textView2.setPadding(0, dp, 0, 0);
            linearLayout.addView(textView2, new LinearLayout.LayoutParams(-1, -2));
            convertView = linearLayout;
        }
        File file = files[position];
        ImageView imageView2 = (ImageView) convertView.findViewById(android.R.id.icon);
        TextView textView3 = (TextView) convertView.findViewById(android.R.id.text1);
        // The tag now records which file this possibly recycled view shows.
        imageView2.setTag(file.getAbsolutePath());
        String absolutePath = file.getAbsolutePath();
        ImageLoader imageLoader = this.imageLoader;
        LruCache lruCache = (LruCache) imageLoader.cache;
        Bitmap bitmap = (Bitmap) lruCache.get(absolutePath);
        // A cache hit is shown at once, with no background work.
        if (bitmap != null) {
            imageView2.setImageBitmap(bitmap);
        } else {
            // Clearing first stops a recycled row from showing the previous file's thumbnail while
            // loading.
            imageView2.setImageDrawable(null);
            // The queued load holds the view only weakly, so it does not keep a discarded row
            // alive.
            WeakReference weakReference = new WeakReference(imageView2);
            ((ExecutorService) imageLoader.executor).execute(new BackgroundTask(imageLoader, absolutePath, weakReference, 9));
        }
        textView3.setText(file.getName());
        // selectedFlags[0] gates all highlighting. While it is false, no row is highlighted even
        // if its file is in the set.
        boolean z = selectedFlags[0] && selectedFiles.contains(file);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(z ? -14797488 : -15066578);
        gradientDrawable.setCornerRadius(8.0f * f);
        // Stroke widths are raw pixels and are not scaled by density, unlike the padding and
        // corner radius.
        gradientDrawable.setStroke(z ? 2 : 1, z ? -11550209 : -14013874);
        convertView.setBackground(gradientDrawable);
        return convertView;
    }
}
