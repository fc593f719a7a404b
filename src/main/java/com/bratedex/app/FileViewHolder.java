package com.bratedex.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * Row view references. All are null until assigned after inflation.
 */
public final class FileViewHolder extends x0.f1_2 {
    public CheckBox checkBox;
    public View divider;
    public ImageView iconView;
    public CardView cardView;
    public TextView nameText;
    public TextView infoText;

    public FileViewHolder(View itemView) {
        super(itemView);
    }
}
