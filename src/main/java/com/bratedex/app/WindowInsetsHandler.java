package com.bratedex.app;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Insets listener for edge-to-edge screens; kind picks the view it pads.
 * - kind 6: the analyzer's toolbar gets the status bar height as top padding.
 */
public final class WindowInsetsHandler implements OnApplyWindowInsetsListener {
    public final int kind;
    public final Object target;

    public WindowInsetsHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        switch (kind) {
            case 6: {
                // The toolbar grows by the status bar, so its content stays below it.
                int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            }
        }
        return insets;
    }
}
