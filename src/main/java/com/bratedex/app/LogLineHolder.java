package com.bratedex.app;

import android.widget.FrameLayout;

public final class LogLineHolder extends x0.f1_2 {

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
