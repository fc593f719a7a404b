/*
 * Sizes a view to the status bar: on each insets pass it sets the view's layout height to the
 * status bar's top inset, asks for a new layout, and passes the insets on unconsumed.
 */
package com.bratedex.app;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsApplier implements OnApplyWindowInsetsListener {
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // The view height becomes the status bar inset's top.
        int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        v.getLayoutParams().height = statusBarHeight;
        v.requestLayout();
        return insets;
    }
}
