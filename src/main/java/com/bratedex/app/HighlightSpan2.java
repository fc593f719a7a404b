package com.bratedex.app;

import android.text.style.BackgroundColorSpan;

public final class HighlightSpan2 extends BackgroundColorSpan {

    /**
     * Adds nothing to BackgroundColorSpan. The color is an ARGB int.
     */
    public HighlightSpan2(int color) {
        super(color);
    }
}
