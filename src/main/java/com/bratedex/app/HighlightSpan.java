package com.bratedex.app;

import android.text.style.BackgroundColorSpan;

/**
 * A separate span type lets getSpans select these highlights apart from other background-color
 * spans.
 */
public final class HighlightSpan extends BackgroundColorSpan {
    public HighlightSpan(int c) { super(c); }
}
