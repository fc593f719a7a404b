package com.bratedex.app;

import android.text.style.BackgroundColorSpan;

/**
 * Marks every match of the find bar's query; CurrentMatchSpan marks the one selected.
 */
public final class FindMatchSpan extends BackgroundColorSpan {

    /**
     * Adds nothing to BackgroundColorSpan. The color is an ARGB int.
     */
    public FindMatchSpan(int color) {
        super(color);
    }
}
