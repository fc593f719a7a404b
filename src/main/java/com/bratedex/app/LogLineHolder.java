/*
 * Holds a recycler row whose root is the given FrameLayout, keeping the ConstrainedTextView inside
 * it and the index of the bound line.
 */
package com.bratedex.app;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class LogLineHolder extends RecyclerView.ViewHolder {

    public final ConstrainedTextView textView;

    /**
     * Starts at -1 until a line index is assigned.
     */
    public int lineIndex = -1;

    public LogLineHolder(FrameLayout frameLayout, ConstrainedTextView textView) {
        super(frameLayout);
        this.textView = textView;
    }
}
