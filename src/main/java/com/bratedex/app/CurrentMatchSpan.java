package com.bratedex.app;

import android.text.style.BackgroundColorSpan;

/**
 * Marks the find bar's current match. A separate span type lets getSpans select these highlights
 * apart from other background-color spans.
 */
public final class CurrentMatchSpan extends BackgroundColorSpan {
    public CurrentMatchSpan(int color) { super(color); }
}
