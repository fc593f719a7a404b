package com.bratedex.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Script row of the script list. The constructor sets none of these fields; the adapter assigns
 * them after inflating item_script.
 */
public final class ScriptViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public CheckBox selectBox;
    public ImageButton runButton;
    public ImageButton menuButton;
    public TextView nameView;
    public TextView statusView;
    public TextView subtitleView;
    public TextView snippetView;
    public TextView runCountView;

    public ScriptViewHolder(View itemView) {
        super(itemView);
    }
}
