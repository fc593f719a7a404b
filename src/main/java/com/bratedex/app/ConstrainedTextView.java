/*
 * Overrides only measurement, so the text's measured size can exceed what the parent offers. The
 * height spec is always replaced, and the parent's width spec is kept only when constrained is
 * set.
 */
package com.bratedex.app;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** TextView measured with unspecified height; the width is unspecified too unless constrained. */
public final class ConstrainedTextView extends TextView {
    /**
     * Read on every measure pass.
     */
    public boolean constrained;
    public ConstrainedTextView(Context ctx) { super(ctx); }
    @Override public final void onMeasure(int wSpec, int hSpec) {
        if (!constrained) super.onMeasure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        else super.onMeasure(wSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }
}
