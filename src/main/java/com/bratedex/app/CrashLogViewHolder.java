package com.bratedex.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View references assigned by LogListAdapter right after inflation.
 */
public final class CrashLogViewHolder extends x0.f1_2 {
    public ImageView iconView;
    public TextView timeText;
    public TextView detailText;
    public TextView metaText;

    public CrashLogViewHolder(View itemView) {
        super(itemView);
    }
}
