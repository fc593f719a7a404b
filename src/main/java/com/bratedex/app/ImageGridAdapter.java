/*
 * Binds a list of image files to grid cells, showing each file's name, its size in kilobytes with
 * pixel dimensions, and a downscaled thumbnail. Thumbnails are stored in a cache keyed by absolute
 * path, so rebinding a cell reuses the decoded bitmap. The list is read from the public items
 * field on every bind and count.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows image thumbnails with their names and sizes. Thumbnails are kept in a
 * memory cache so they are not decoded again on every bind.
 */
public final class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<File> items = new ArrayList<>();
    public final ImagePanelHost host;
    public final BitmapMemoryCache thumbnailCache;

    public ImageGridAdapter(ImagePanelHost host) {
        this.host = host;
        // The heap limit is converted to kilobytes, then an eighth of it is taken and capped at
        // 8192. For example, a 256 MB heap gives 262144, then 32768, which is capped to 8192.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = Math.min(maxMemory / 8, 8 * 1024);
        this.thumbnailCache = new BitmapMemoryCache(this, cacheSize, 0);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        // The holder's views are looked up once here, and onBindViewHolder casts back to
        // ResultViewHolder to reach them.
        ResultViewHolder h = new ResultViewHolder(view);
        h.icon = view.findViewById(R.id.img_preview);
        h.title = view.findViewById(R.id.tv_image_name);
        h.subtitle = view.findViewById(R.id.tv_image_size);
        return h;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResultViewHolder h = (ResultViewHolder) holder;
        File file = items.get(position);
        String path = file.getAbsolutePath();

        // Show only file name (hide path)
        h.title.setText(file.getName());

        // File size with KB suffix
        long fileSizeBytes = file.length();
        // Integer division truncates, so 1500 bytes shows as 1KB and any file under 1024 bytes
        // shows as 0KB.
        long fileSizeKb = fileSizeBytes / 1024;

        // Get image dimensions without loading full bitmap
        BitmapFactory.Options dimOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth and
        // outHeight. If the file cannot be decoded, outWidth is not positive and the dimensions
        // are left out.
        dimOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, dimOptions);
        String dimensions = "";
        if (dimOptions.outWidth > 0) {
            dimensions = dimOptions.outWidth + "×" + dimOptions.outHeight;
        }

        String sizeInfo = fileSizeKb + "KB";
        if (!dimensions.isEmpty()) {
            sizeInfo += " · " + dimensions;
        }
        h.subtitle.setText(sizeInfo);

        LruCache cache = thumbnailCache;
        Bitmap bm = (Bitmap) cache.get(path);
        // A cached bitmap that has been recycled can no longer be drawn, so it is decoded again
        // just like a cache miss.
        if (bm == null || bm.isRecycled()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, so a 4000×3000 image becomes 1000×750,
            // about one sixteenth of the pixels.
            options.inSampleSize = 4;
            bm = BitmapFactory.decodeFile(path, options);
            if (bm != null) {
                cache.put(path, bm);
            }
        }
        if (bm != null) {
            h.icon.setImageBitmap(bm);
        } else {
            h.icon.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // New listeners are set on every bind, so a recycled cell always acts on the file it
        // currently shows.
        h.itemView.setOnClickListener(new ClickListener(this, 8, file));
        h.itemView.setOnLongClickListener(new LongClickListener(this, 2, file));
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }
}
