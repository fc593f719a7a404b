/*
 * Binds FileEntry items to item_file rows and tracks a multi-selection by adapter position. In
 * selection mode each row shows a checkbox and a selected or transparent foreground and hides its
 * menu button; otherwise rows use the theme's selectableItemBackground. Image entries get a
 * thumbnail decoded synchronously during binding, and other entries get their resource icon and
 * tint. Clicks, long clicks, the menu button and the checkbox go to listener objects built with
 * this adapter, and toggleSelection flips a position and runs onSelectionChanged.
 */
package com.bratedex.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ui.ActivityRef;

public final class FileListAdapter extends RecyclerView.Adapter {
    public List<FileEntry> items = new ArrayList<>();
    public boolean selectionMode = false;
    /**
     * Stores indices into items, not entries; if items is replaced or reordered, they point at
     * whatever now sits at those indices.
     */
    public final HashSet<Integer> selectedPositions = new HashSet<>();
    public Runnable onSelectionChanged;
    public final ActivityRef owner;

    public FileListAdapter(ActivityRef owner) {
        this.owner = owner;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder item, int position) {
        FileViewHolder holder = (FileViewHolder) item;
        FileEntry entry = items.get(position);

        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedPositions.contains(position));

        holder.cardView.setSelected(selectedPositions.contains(position));

        if (selectionMode) {
            Drawable fg = holder.itemView.getContext().getResources().getDrawable(
                    selectedPositions.contains(position) ? R.drawable.bg_file_selected : android.R.color.transparent, null);
            holder.cardView.setForeground(fg);
        } else {
            android.util.TypedValue attr = new android.util.TypedValue();
            holder.itemView.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, attr, true);
            holder.cardView.setForeground(holder.itemView.getContext().getDrawable(attr.resourceId));
        }
        // Image entries whose file exists get a thumbnail; anything else uses the entry's own
        // icon.
        if (entry.isImage && entry.file.exists()) {
            File imgFile = entry.file;
            boolean ok = false;
            try {
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
                // Doubles the sample size while both sides still exceed 216 px after division. For
                // a 1000×800 image, s goes 1 → 2 → 4, where 800 / 4 = 200 stops the loop, so the
                // decoded bitmap is about 250×200.
                int s = 1;
                while (opts.outWidth / s > 216 && opts.outHeight / s > 216) s *= 2;
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = s;
                android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
                if (bmp != null) {
                    holder.iconView.setImageBitmap(bmp);
                    holder.iconView.setColorFilter(null);
                    holder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ok = true;
                }
            } catch (Exception ignored) {}
            // A null bitmap or an exception falls back to the gallery icon with a fixed tint and
            // FIT_CENTER, undoing the CENTER_CROP a recycled holder may carry.
            if (!ok) {
                holder.iconView.setImageResource(R.drawable.ic_gallery);
                holder.iconView.setColorFilter(0xFF2196F3);
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            // iconRes is used as a drawable resource id and iconTint as a tint colour; 0 clears the
            // tint.
            holder.iconView.setImageResource(entry.iconRes);
            if (entry.iconTint != 0) {
                holder.iconView.setColorFilter(entry.iconTint);
            } else {
                holder.iconView.clearColorFilter();
            }
        }

        holder.nameText.setText(entry.name);

        // Directories show only the description; files add " | " and the date text.
        if (entry.isDirectory) {
            holder.infoText.setText(entry.description);
        } else {
            holder.infoText.setText(entry.description + " | " + entry.dateText);
        }

        // Listeners are created again on each bind so they capture this row's holder and entry
        // rather than a recycled holder's old ones.
        holder.itemView.setOnClickListener(new SharedClickListener(this, holder, entry, 1));
        holder.itemView.setOnLongClickListener(new LongClickListener(this, 1, holder));

        holder.menuButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        holder.menuButton.setOnClickListener(new ClickListener(this, 4, entry));

        holder.checkBox.setOnClickListener(new ClickListener(this, 5, holder));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        View view = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_file, recyclerView, false);
        FileViewHolder holder = new FileViewHolder(view);

        holder.cardView = view.findViewById(R.id.card_file);
        holder.checkBox = view.findViewById(R.id.cb_select);
        holder.iconView = view.findViewById(R.id.iv_file_icon);
        holder.nameText = view.findViewById(R.id.tv_file_name);
        holder.infoText = view.findViewById(R.id.tv_file_meta);
        holder.menuButton = view.findViewById(R.id.btn_file_menu);
        return holder;
    }

    /**
     * Ignores out-of-range positions. Otherwise it flips membership, rebinds just that row, then
     * runs onSelectionChanged if one is set.
     */
    public final void toggleSelection(int position) {
        if (position >= 0 && position < items.size()) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position);
            } else {
                selectedPositions.add(position);
            }
            notifyItemChanged(position);
            Runnable callback = onSelectionChanged;
            if (callback != null) {
                callback.run();
            }
        }
    }
}
