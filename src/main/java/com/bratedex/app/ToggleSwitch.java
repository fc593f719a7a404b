package com.bratedex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * The settings screen's drawn switch: a rounded track and a round thumb. progress runs from 0
 * (off) to 1 (on) and is animated by AnimatorUpdateHandler mode 2 whenever the checked state
 * changes while the view is attached; the track colour follows progress.
 */
public final class ToggleSwitch extends CompoundButton {
    public float progress;
    public ValueAnimator animator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF track = new RectF();

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(null);
        setClickable(true);
        progress = isChecked() ? 1f : 0f;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The listener may have turned the switch back (no overlay permission), so the target is
        // read back rather than taken from the argument.
        float target = isChecked() ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (progress == target) return;
        if (!isAttachedToWindow()) {
            progress = target;
            invalidate();
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(progress, target);
        anim.setDuration(180);
        anim.addUpdateListener(new AnimatorUpdateHandler(this, 2));
        animator = anim;
        anim.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float pad = 2 * density;
        track.set(pad, pad, getWidth() - pad, getHeight() - pad);
        float radius = track.height() / 2f;
        paint.setColor(blend(0xFF555555, 0xFF4FC1FF, progress));
        canvas.drawRoundRect(track, radius, radius, paint);
        float thumbRadius = radius - 2 * density;
        float cx = track.left + radius + (track.width() - 2 * radius) * progress;
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, track.centerY(), thumbRadius, paint);
    }

    public static int blend(int from, int to, float t) {
        int a = (int) (((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
