package com.bratedex.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Folder row of the script list. The constructor sets none of these fields; the adapter assigns
 * them after inflating item_folder.
 */
public final class FolderViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public View moreButton;
    public CheckBox selectBox;

    public FolderViewHolder(View itemView) {
        super(itemView);
    }
}
