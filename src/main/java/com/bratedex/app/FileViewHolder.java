/*
 * Caches the views of one file-list row so that binding does not look them up again. Every field
 * starts null and must be assigned by whoever creates the holder before it is bound.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public final class FileViewHolder extends RecyclerView.ViewHolder {
    public CheckBox checkBox;
    public View menuButton;
    public ImageView iconView;
    public CardView cardView;
    public TextView nameText;
    public TextView infoText;

    public FileViewHolder(View itemView) {
        super(itemView);
    }
}
