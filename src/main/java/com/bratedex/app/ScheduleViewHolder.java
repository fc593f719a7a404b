/*
 * Holds the views of one schedule row; ScheduleAdapter.onCreateViewHolder assigns every field
 * right after inflating the row layout.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ScheduleViewHolder extends RecyclerView.ViewHolder {

    public TextView nameText;
    public TextView descText;
    public TextView nextRunText;
    public TextView editButton;
    public ToggleSwitch enableSwitch;

    public ScheduleViewHolder(View itemView) {
        super(itemView);
    }
}
