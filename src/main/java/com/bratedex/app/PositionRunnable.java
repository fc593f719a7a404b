package com.bratedex.app;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted on the script list: kind 1 scrolls MainActivity's list so the row at position sits offset
 * pixels (the toolbar's height) below the list's top edge.
 */
public final class PositionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int position;
    public final int offset;

    public PositionRunnable(MainActivity activity, int position, int offset, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                RecyclerView list = activity.scriptList;
                // The list may have changed since the post; a position past its end is ignored.
                if (list.getAdapter() == null || position >= list.getAdapter().getItemCount()) return;
                RecyclerView.LayoutManager lm = list.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, offset);
                } else {
                    list.scrollToPosition(position);
                }
                return;
            }
        }
    }
}
