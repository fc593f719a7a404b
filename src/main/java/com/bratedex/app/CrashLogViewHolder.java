/*
 * Holds the four views of one crash-log row. Each field starts null and is assigned by
 * LogListAdapter right after the row is inflated.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class CrashLogViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView timeText;
    public TextView detailText;
    public TextView metaText;

    public CrashLogViewHolder(View itemView) {
        super(itemView);
    }
}
