/*
 * Scrolls a catalog view to the section whose tag matches targetId and briefly highlights it. When
 * targetId is null or no view matches, it falls back to the shared saved scroll position, which is
 * applied only when positive.
 */
package com.bratedex.app;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 滚动到指定分区并短暂高亮；找不到目标时恢复上次的滚动位置。
 */
public final class ScrollToSectionRunnable implements Runnable {
    public final String targetId;
    public final LinearLayout container;
    public final ScrollView scrollView;
    public final float density;

    public ScrollToSectionRunnable(String targetId, LinearLayout container, ScrollView scrollView, float density) {
        this.targetId = targetId;
        this.container = container;
        this.scrollView = scrollView;
        this.density = density;
    }

    @Override
    public final void run() {
        String targetId = this.targetId;
        ScrollView scrollView = this.scrollView;
        if (targetId != null) {
            View target = ApiCatalog.findViewByTag(container, targetId);
            if (target != null) {
                // Leaves a 12 dp margin above the section; with density 2.0 and a top of 500 px it
                // scrolls to 476.
                int scrollY = target.getTop() - (int) (12.0f * density);
                scrollView.scrollTo(0, scrollY);
                // Only group views are highlighted; the original background is captured first and
                // restored by a runnable posted 1.5 s later.
                if (target instanceof ViewGroup) {
                    ViewGroup section = (LinearLayout) target;
                    Drawable orig = section.getBackground();
                    GradientDrawable highlight = new GradientDrawable();
                    highlight.setColor(0xFF3A4060);
                    highlight.setCornerRadius((int) (8.0f * density));
                    highlight.setStroke((int) density, 0xFF6C9CFF);
                    section.setBackground(highlight);
                    section.postDelayed(new BackgroundRestoreRunnable(section, 2, orig), 1500L);
                }
                return;
            }
        }
        if (ApiCatalog.savedScrollY > 0) {
            scrollView.scrollTo(0, ApiCatalog.savedScrollY);
        }
    }
}
