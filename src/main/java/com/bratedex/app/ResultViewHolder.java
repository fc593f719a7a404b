package com.bratedex.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import x0.f1_2;

/**
 * Holds one result row's icon, title and subtitle. The constructor leaves them null.
 */
public final class ResultViewHolder extends f1_2 {

    public ImageView icon;
    public TextView title;
    public TextView subtitle;

    public ResultViewHolder(View view) {
        super(view);
    }
}
