/*
 * Caches one result row's icon and its two text views; the constructor leaves all three null, so
 * they must be assigned before the holder is bound.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ResultViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title;
    public TextView subtitle;

    public ResultViewHolder(View view) {
        super(view);
    }
}
