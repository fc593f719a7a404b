package com.bratedex.app;

import android.view.View;
import android.widget.TextView;

/**
 * The caller fills these views; the constructor only passes itemView up.
 */
public final class ItemViewHolder extends x0.f1_2 {
    public View container;
    public TextView primaryText;
    public TextView secondaryText;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
