package com.bratedex.app;

import java.util.ArrayList;

/**
 * Start and end bounds plus an item list that always starts empty.
 */
public final class SelectionState {
    public int start;
    public int end;
    public final ArrayList items;

    public SelectionState(int size) {
        if (size != 1) {
            this.items = new ArrayList();
            return;
        }
        this.items = new ArrayList();
    }
}
