/*
 * Gives pressed feedback on a view while letting the touch carry on: onTouch always returns false,
 * so the view's own click handling still runs. Mode 0 dims the view to 60% alpha on press and
 * restores full alpha on cancel. On release it posts BackgroundTaskRunnable mode 7 for the view
 * 150 ms later. Every other mode paints a fixed pressed color on press and a transparent
 * background on release or cancel.
 */
package com.bratedex.app;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public final class TouchFeedbackListener implements View.OnTouchListener {

    public final int mode;

    public TouchFeedbackListener(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 0:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.6f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new BackgroundTaskRunnable(7, v), 150);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1.0f);
                }
                break;
            case 1:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0xFF3D3D3D);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Setting TRANSPARENT replaces whatever background the view had before the
                    // press rather than restoring it.
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
            default:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0xFF3D3D3D);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
        }
        return false;
    }
}
