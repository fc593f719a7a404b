/*
 * Caps a ScrollView's height: setMaxHeight stores the limit and requests a new layout, and
 * onMeasure rewrites the height spec to stay within it.
 */
package com.bratedex.app;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView that constrains its height to maxHeight,
 * enabling scrolling when content exceeds the limit.
 */
public final class CappedScrollView extends ScrollView {
    /**
     * Zero or negative leaves measuring unchanged.
     */
    public int maxHeight = 0;

    public CappedScrollView(Context context) { super(context); }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int measuredH = MeasureSpec.getSize(heightMeasureSpec);
            // A zero size is capped too, so a spec of 0 becomes AT_MOST maxHeight, while a 300
            // spec under a 500 cap is kept.
            if (measuredH > maxHeight || measuredH == 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
