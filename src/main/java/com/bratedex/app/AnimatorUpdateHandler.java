package com.bratedex.app;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Copies an animator's current float value into a view and redraws it.
 * The {@code mode} field selects the target view type.
 */
public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final View target;

    public AnimatorUpdateHandler(View target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        // The animator must produce Float values (ofFloat), or the float cast throws.
        if (mode == 0) {
            // target must be the view type its mode expects, or the cast throws.
            CodeEditorView v = (CodeEditorView) target;
            v.scrollbarAlpha = (float) anim.getAnimatedValue();
            // Invalidate after every value so the next draw uses it.
            v.invalidate();
        } else if (mode == 1) {
            ScrollbarView v = (ScrollbarView) target;
            v.alpha = (float) anim.getAnimatedValue();
            v.invalidate();
        } else {
            // Interpolate the switch progress
            ToggleSwitch v = (ToggleSwitch) target;
            v.progress = (float) anim.getAnimatedValue();
            v.invalidate();
        }
    }
}
