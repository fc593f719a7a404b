/*
 * ScrollView that never grows taller than maxHeight pixels, because it measures with an AT_MOST
 * cap instead of the parent's height spec.
 */
package com.bratedex.app;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public MaxHeightScrollView(Context context) {
        super(context);
    }

    /**
     * Left at 0, it measures the view at zero height, so set it before layout.
     */
    public int maxHeight;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    }
}
