package com.bratedex.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The constructor sets none of these fields; they stay null until assigned from outside.
 */
public final class HistoryViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public CheckBox selectBox;
    public ImageButton shareButton;
    public ImageButton deleteButton;
    public TextView titleView;
    public TextView timeView;
    public TextView sizeView;
    public TextView statusView;
    public TextView urlView;

    public HistoryViewHolder(View itemView) {
        super(itemView);
    }
}
