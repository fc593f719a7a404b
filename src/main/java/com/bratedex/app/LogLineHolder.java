package com.bratedex.app;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class LogLineHolder extends RecyclerView.ViewHolder {

    public final ConstrainedTextView owner;

    /**
     * Starts at -1, below any valid list index.
     */
    public int selectedIndex = -1;

    public LogLineHolder(FrameLayout frameLayout, ConstrainedTextView owner) {
        super(frameLayout);
        this.owner = owner;
    }
}
