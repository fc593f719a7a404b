/*
 * RecyclerView row holder whose three view fields start null and must be assigned by whoever
 * creates the holder, since the constructor does not set them.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public View kindIndicator;
    public TextView primaryText;
    public TextView secondaryText;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
