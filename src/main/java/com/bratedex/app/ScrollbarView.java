/*
 * Draws and handles two drag thumbs over a log list. The vertical thumb on the right edge tracks
 * the panel's scroll offset, and the horizontal thumb along the bottom tracks the fast scroller's
 * horizontal offset. ACTION_DOWN on a thumb starts a drag, and MOVE records the new target and
 * posts updateTask for the next animation frame. There, updateScroll eases the vertical thumb
 * toward the target and turns the movement into list scrolling or a direct jump, or it sets the
 * horizontal offset. fadeTo animates opacity, and show and touch release re-post hideRunnable 1200
 * ms later. onDraw recomputes both thumb rectangles, which hitTest then uses for touches.
 */
package com.bratedex.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollbarView extends View {
    public final LogPanel host;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF verticalBounds = new RectF();
    public final RectF horizontalBounds = new RectF();
    /**
     * The thumb is 12 dp thick, and the horizontal thumb is 70 dp long.
     */
    public final int barThickness;
    public final int horizontalLength;
    public final float cornerRadius;
    public boolean draggingVertical;
    public boolean draggingHorizontal;
    /**
     * Current opacity from 0 to 1, multiplied into the paint alpha; targetAlpha is where the
     * running fade is heading.
     */
    public float alpha;
    public float targetAlpha;
    /**
     * The vertical thumb's top relative to the list top during a drag. lastThumbY is the position
     * already converted into scrolling, and thumbTargetY is the finger position.
     */
    public float thumbY;
    /**
     * Distance from the touch point to the thumb's top or left edge, so the thumb does not jump
     * under the finger.
     */
    public float dragOffset;
    /**
     * Pixels of list scroll per pixel of thumb travel, fixed at the start of the drag.
     */
    public float pxPerScrollUnit;
    public float thumbX;
    /**
     * The maximum scroll offset captured at drag start, used to map a jump back to scrollOffset.
     */
    public int scrollRangeTotal;
    /**
     * Ensures updateTask is posted at most once per frame. updateScroll clears it before anything
     * else, so later moves can schedule again.
     */
    public boolean updateScheduled;
    public float thumbTargetY;
    public final ScrollbarRunnable updateTask;
    public ValueAnimator fadeAnimator;
    /**
     * True while the thumb is held at the end of its track; bottomScrollTask is posted to keep the
     * list at its last item.
     */
    public boolean atBottom;
    public final androidx.activity.RepeatingTask bottomScrollTask;
    /**
     * Reset to 0 each time the drag first reaches the bottom.
     */
    public int idleTicks;
    public final ScrollbarRunnable hideRunnable;
    public float lastThumbY;
    /**
     * Direction of the last move, +1 down and -1 up; it chooses the prefetch direction.
     */
    public float scrollDirection;

    public ScrollbarView(LogPanel host, Activity activity) {
        super(activity);
        this.host = host;
        this.barThickness = host.dpToPx(12);
        this.horizontalLength = host.dpToPx(70);
        this.cornerRadius = host.dpToPx(4);
        this.scrollRangeTotal = 1;
        this.updateTask = new ScrollbarRunnable(this, 0);
        this.bottomScrollTask = new androidx.activity.RepeatingTask(14, this);
        this.hideRunnable = new ScrollbarRunnable(this, 1);
        setWillNotDraw(false);
    }

    /**
     * Cancels any running fade and animates from the current alpha. Fading in takes 120 ms and
     * fading out 260 ms; when already at the target, it only redraws.
     */
    public final void fadeTo(float target) {
        ValueAnimator running = this.fadeAnimator;
        if (running != null) {
            running.cancel();
            this.fadeAnimator = null;
        }
        this.targetAlpha = target;
        float current = this.alpha;
        if (current == target) {
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(current, target);
        animator.setDuration(target > this.alpha ? 120 : 260);
        animator.addUpdateListener(new AnimatorUpdateHandler(this, 1));
        animator.start();
        this.fadeAnimator = animator;
    }

    /**
     * Removing the pending hideRunnable before re-posting keeps only one queued, so the thumbs
     * hide 1200 ms after the last call. A fade-in already heading to 1 is not restarted.
     */
    public final void show() {
        LogPanel logPanel = this.host;
        Handler handler = logPanel.mainHandler;
        ScrollbarRunnable runnable = this.hideRunnable;
        handler.removeCallbacks(runnable);
        if (this.alpha < 1.0f && this.targetAlpha < 1.0f) {
            fadeTo(1.0f);
        }
        logPanel.mainHandler.postDelayed(runnable, 1200);
    }

    /**
     * Empty bounds never hit. Otherwise the rectangle is grown by 8 dp on each side, which makes a
     * thin thumb easier to grab.
     */
    public final boolean hitTest(RectF bounds, float x, float y) {
        if (bounds.isEmpty()) {
            return false;
        }
        LogPanel logPanel = this.host;
        int slop = logPanel.dpToPx(8);
        return x >= bounds.left - slop && x <= bounds.right + slop && y >= bounds.top - slop && y <= bounds.bottom + slop;
    }

    public final void updateScroll() {
        LogListAdapter logListAdapter;
        this.updateScheduled = false;
        LogPanel logPanel = this.host;
        if (logPanel.recyclerView == null) {
            return;
        }
        // Horizontal drag maps thumb position to offset. For example, thumbX 250 on a 500 px track
        // with maxOffset 800 gives 400. A positive maxOffset implies the fast scroller is
        // non-null.
        if (this.draggingHorizontal) {
            ScrollableFrameLayout fastScroller = logPanel.fastScroller;
            int maxOffset = fastScroller != null ? fastScroller.maxOffset : 0;
            float trackWidth = (getWidth() - this.horizontalLength) - (logPanel.edgeInset * 2.0f);
            if (maxOffset <= 0 || trackWidth <= 0.0f) {
                return;
            }
            int newOffset = Math.round((this.thumbX / trackWidth) * maxOffset);
            if (newOffset != fastScroller.offset) {
                fastScroller.setOffset(newOffset);
                return;
            }
            return;
        }
        if (this.draggingVertical && logPanel.layoutManager != null && (logListAdapter = logPanel.adapter) != null) {
            int itemCount = logListAdapter.getItemCount();
            int height = logPanel.recyclerView.getHeight();
            if (itemCount <= 0 || height <= 0) {
                return;
            }
            float travel = height - thumbLength(height);
            if (travel <= 0.0f) {
                return;
            }
            float thumb = this.thumbY;
            float targetY = this.thumbTargetY;
            if (thumb != targetY) {
                // Each frame moves 45% of the remaining gap and snaps once within 0.3 px; a 100 px
                // gap becomes 55, then 30.25. The method re-posts itself until the thumb arrives.
                float gap = targetY - thumb;
                this.thumbY = Math.abs(gap) <= 0.3f ? this.thumbTargetY : thumb + (gap * 0.45f);
                if (this.thumbY != this.thumbTargetY && !this.updateScheduled) {
                    this.updateScheduled = true;
                    postOnAnimation(this.updateTask);
                }
                invalidate();
            }
            // Fraction of the thumb's travel, clamped to the range 0 to 1; the ends are handled
            // separately below.
            float fraction = this.thumbY / travel;
            if (fraction < 0.0f) {
                fraction = 0.0f;
            }
            if (fraction > 1.0f) {
                fraction = 1.0f;
            }
            // At the top, the list jumps to position 0 and the offset is zeroed.
            if (fraction <= 0.0f) {
                this.atBottom = false;
                if (logPanel.recyclerView.canScrollVertically(-1)) {
                    logPanel.recyclerView.scrollToPosition(0);
                }
                logPanel.scrollOffset = 0;
                this.lastThumbY = this.thumbY;
                return;
            }
            // At the bottom, the list jumps to the last item and bottomScrollTask is re-posted,
            // and the offset is raised to at least the maximum.
            if (fraction >= 1.0f) {
                if (!this.atBottom) {
                    this.idleTicks = 0;
                }
                this.atBottom = true;
                if (logPanel.recyclerView.canScrollVertically(1)) {
                    logPanel.recyclerView.scrollToPosition(itemCount - 1);
                    removeCallbacks(this.bottomScrollTask);
                    post(this.bottomScrollTask);
                }
                logPanel.scrollOffset = Math.max(logPanel.scrollOffset, logPanel.maxScrollOffset());
                this.lastThumbY = this.thumbY;
                return;
            }
            this.atBottom = false;
            int firstVisible = logPanel.layoutManager.findFirstVisibleItemPosition();
            // Prefetches only after the first visible item has moved at least 16 positions from
            // the last anchor, in the current drag direction.
            if (firstVisible != RecyclerView.NO_POSITION && Math.abs(firstVisible - logPanel.prefetchAnchor) >= 16) {
                logPanel.prefetchAnchor = firstVisible;
                LogPanel.prefetchAround(logPanel, firstVisible, this.scrollDirection >= 0.0f ? 1 : -1);
            }
            // For example, a 10 px thumb move with pxPerScrollUnit 40 scrolls the list by 400 px.
            int scrollBy = Math.round((this.thumbY - this.lastThumbY) * this.pxPerScrollUnit);
            if (scrollBy == 0) {
                return;
            }
            // Large jumps reposition the layout manager directly instead of scrolling through every item.
            if (Math.abs(scrollBy) > Math.max(height, logPanel.estimateLineHeight() * 6.0f)) {
                long[] lineOffsets = logPanel.lineOffsets;
                int index;
                float rowFraction;
                if (logPanel.isFiltered() && lineOffsets != null) {
                    long target = Math.round((double) fraction * logPanel.totalLength);
                    int high = itemCount - 1;
                    index = 0;
                    // Binary search for the last line whose offset does not exceed the target.
                    while (index < high) {
                        int mid = (index + high + 1) >>> 1;
                        if (lineOffsets[mid] <= target) {
                            index = mid;
                        } else {
                            high = mid - 1;
                        }
                    }
                    // rowFraction is how far the target lies into the found line. With lineOffsets
                    // {0, 40, 100} and target 70, index is 1 and rowFraction is 30 divided by that
                    // line's height.
                    rowFraction = Math.max(0.0f, Math.min(1.0f, (float) (target - lineOffsets[index]) / logPanel.lineHeight(index)));
                } else {
                    // Unfiltered lists map the fraction linearly onto items. For 101 items and
                    // fraction 0.255, position is 25.5, index 25 and rowFraction 0.5.
                    int last = itemCount - 1;
                    float position = Math.max(0, last) * fraction;
                    index = Math.min(last, Math.max(0, (int) position));
                    rowFraction = Math.max(0.0f, Math.min(1.0f, position - index));
                }
                int[] filteredLines = logPanel.filteredLines;
                // filteredLines maps a list index to its source line, and scrollSamples gives
                // measured heights by source line. An unknown height falls back to the estimate,
                // which is at least 1 px.
                int line = filteredLines == null ? index : filteredLines[index];
                int[] scrollSamples = logPanel.scrollSamples;
                int itemHeight;
                if (line >= 0 && scrollSamples != null && line < scrollSamples.length) {
                    itemHeight = scrollSamples[line];
                } else {
                    itemHeight = 0;
                }
                if (itemHeight <= 0) {
                    itemHeight = Math.max(1, Math.round(logPanel.estimateLineHeight()));
                }
                int itemOffset = Math.max(0, Math.min(itemHeight - 1, Math.round(rowFraction * itemHeight)));
                LinearLayoutManager linearLayoutManager = logPanel.layoutManager;
                // The offset is clamped to the range 0 to itemHeight - 1 and passed negated, so
                // the item's top sits that far above the viewport.
                linearLayoutManager.scrollToPositionWithOffset(index, -itemOffset);
                logPanel.scrollOffset = Math.round(fraction * this.scrollRangeTotal);
                this.lastThumbY = this.thumbY;
                return;
            }
            logPanel.recyclerView.scrollBy(0, scrollBy);
            this.lastThumbY = this.thumbY;
        }
    }

    /**
     * Track height minus 24 dp, clamped to the range 24 dp to 70 dp. At density 1, heights of 30,
     * 60 and 500 give 24, 36 and 70. On short lists the thumb can fill the track, which the travel
     * checks above handle.
     */
    public final int thumbLength(int trackHeight) {
        LogPanel logPanel = this.host;
        return Math.min(logPanel.dpToPx(70), Math.max(logPanel.dpToPx(24), trackHeight - logPanel.dpToPx(24)));
    }

    /**
     * Both rectangles are recomputed even while invisible, so hitTest always sees current bounds;
     * painting happens only when alpha is above 0.01.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        LogPanel logPanel = this.host;
        RecyclerView recyclerView = logPanel.recyclerView;
        if (recyclerView == null) {
            return;
        }
        int height = recyclerView.getHeight();
        int width = recyclerView.getWidth();
        RectF horizontal = this.horizontalBounds;
        RectF vertical = this.verticalBounds;
        if (height <= 0 || width <= 0) {
            vertical.setEmpty();
            horizontal.setEmpty();
            return;
        }
        int scrollRange = recyclerView.computeVerticalScrollRange();
        int scrollExtent = recyclerView.computeVerticalScrollExtent();
        boolean canScrollDown = recyclerView.canScrollVertically(1);
        int thickness = this.barThickness;
        // The vertical thumb is hidden when the list cannot scroll either way and its content
        // fits.
        if (!canScrollDown && !recyclerView.canScrollVertically(-1) && (scrollRange <= scrollExtent || scrollExtent <= 0)) {
            vertical.setEmpty();
        } else {
            int length = thumbLength(height);
            int max = Math.max(0, height - length);
            float fraction = 0.0f;
            if (logPanel.recyclerView != null) {
                int maxScrollOffset = logPanel.maxScrollOffset();
                if (maxScrollOffset > 0) {
                    // The resting thumb position follows scrollOffset / maxScrollOffset, and
                    // during a drag thumbY is drawn instead.
                    fraction = Math.max(0.0f, Math.min(1.0f, (float) logPanel.scrollOffset / maxScrollOffset));
                }
            }
            float thumbTop = max * fraction;
            float left = (width - logPanel.edgeInset) - thickness;
            float top = logPanel.topOffset + (this.draggingVertical ? this.thumbY : thumbTop);
            vertical.set(left, top, thickness + left, length + top);
        }
        ScrollableFrameLayout fastScroller = logPanel.fastScroller;
        int maxOffset = fastScroller != null ? fastScroller.maxOffset : 0;
        int length = this.horizontalLength;
        int inset = logPanel.edgeInset;
        int trackWidth = (width - length) - (inset * 2);
        if (maxOffset > 0 && trackWidth > 0) {
            float position;
            if (this.draggingHorizontal) {
                position = this.thumbX;
            } else {
                // The horizontal position is proportional to the fast scroller's offset; a drag
                // uses thumbX directly.
                position = trackWidth * ((float) fastScroller.offset / maxOffset);
            }
            float top = logPanel.topOffset + height - inset - thickness;
            horizontal.set(inset + position, top, inset + position + length, thickness + top);
        } else {
            horizontal.setEmpty();
        }
        if (this.alpha <= 0.01f) {
            return;
        }
        Paint paint = this.paint;
        paint.setColor(Color.WHITE);
        float alpha = this.alpha;
        if (!vertical.isEmpty()) {
            // Opacity is 184 while dragging and 102 at rest, scaled by alpha; an idle thumb at
            // alpha 0.5 paints with 51.
            paint.setAlpha(Math.round(alpha * (this.draggingVertical ? 184 : 102)));
            canvas.drawRoundRect(vertical, this.cornerRadius, this.cornerRadius, paint);
        }
        if (horizontal.isEmpty()) {
            return;
        }
        paint.setAlpha(Math.round(alpha * (this.draggingHorizontal ? 184 : 102)));
        canvas.drawRoundRect(horizontal, this.cornerRadius, this.cornerRadius, paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        RectF horizontal;
        LogPanel logPanel = this.host;
        RecyclerView recyclerView = logPanel.recyclerView;
        if (recyclerView == null) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        horizontal = this.horizontalBounds;
        ScrollbarRunnable updateTask = this.updateTask;
        Handler handler = logPanel.mainHandler;
        androidx.activity.RepeatingTask bottomScrollTask = this.bottomScrollTask;
        ScrollbarRunnable hideRunnable = this.hideRunnable;
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // A nearly invisible scrollbar does not take the touch.
            if (this.alpha < 0.05f) {
                return false;
            }
            RectF vertical = this.verticalBounds;
            if (hitTest(vertical, motionEvent.getX(), motionEvent.getY())) {
                // Halts any fling and stops pinning to the bottom before the drag takes over the
                // scroll position.
                recyclerView.stopScroll();
                removeCallbacks(bottomScrollTask);
                this.atBottom = false;
                logPanel.offsetDirty = false;
                this.draggingVertical = true;
                this.scrollDirection = 0.0f;
                this.dragOffset = motionEvent.getY() - vertical.top;
                // The current, target and last positions all start at the thumb's top, so the drag
                // begins with no easing or scroll.
                this.thumbY = vertical.top - logPanel.topOffset;
                this.thumbTargetY = this.thumbY;
                this.lastThumbY = this.thumbY;
                int height = recyclerView.getHeight();
                float thumbLength = Math.max(1.0f, height - thumbLength(height));
                this.scrollRangeTotal = logPanel.maxScrollOffset();
                // For example, a range of 50,000 px over 1000 px of travel gives 50 px per thumb
                // pixel, never less than 1.
                this.pxPerScrollUnit = Math.max(1.0f, this.scrollRangeTotal / thumbLength);
                removeCallbacks(updateTask);
                this.updateScheduled = false;
                LinearLayoutManager linearLayoutManager = logPanel.layoutManager;
                if (linearLayoutManager != null) {
                    int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisible == RecyclerView.NO_POSITION) {
                        firstVisible = 0;
                    }
                    logPanel.prefetchAnchor = firstVisible;
                    LogPanel.prefetchAround(logPanel, firstVisible, 1);
                }
                handler.removeCallbacks(hideRunnable);
                fadeTo(1.0f);
                invalidate();
                return true;
            }
            if (hitTest(horizontal, motionEvent.getX(), motionEvent.getY())) {
                this.draggingHorizontal = true;
                this.dragOffset = motionEvent.getX() - horizontal.left;
                this.thumbX = horizontal.left - logPanel.edgeInset;
                removeCallbacks(updateTask);
                this.updateScheduled = false;
                handler.removeCallbacks(hideRunnable);
                fadeTo(1.0f);
                return true;
            }
            return false;
        }
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            // updateScroll acts only while a drag flag is set, so the flags are cleared after the
            // final snap and scroll. The resting offset is then recomputed from the thumb, bottom
            // pinning and the hide timer are restarted, and kind 2 runs after the list's queued
            // work.
            if (this.draggingVertical || this.draggingHorizontal) {
                removeCallbacks(updateTask);
                this.updateScheduled = false;
                if (this.draggingVertical) {
                    this.thumbY = this.thumbTargetY;
                }
                updateScroll();
                if (this.draggingVertical) {
                    int height = logPanel.recyclerView.getHeight();
                    int max = Math.max(1, height - thumbLength(height));
                    logPanel.scrollOffset = Math.round(Math.max(0.0f, Math.min(1.0f, this.thumbY / max)) * logPanel.maxScrollOffset());
                }
                if (this.atBottom) {
                    removeCallbacks(bottomScrollTask);
                    post(bottomScrollTask);
                }
                this.draggingVertical = false;
                this.draggingHorizontal = false;
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, 1200L);
                logPanel.recyclerView.post(new ScrollbarRunnable(this, 2));
                return true;
            }
            return false;
        }
        if (actionMasked == MotionEvent.ACTION_MOVE) {
            if (this.draggingVertical) {
                int height = logPanel.recyclerView.getHeight();
                // The target is the finger position minus the grab offset, clamped to the range 0
                // to travel.
                float newTarget = Math.min(Math.max(0.0f, height - thumbLength(height)), Math.max(0.0f, (motionEvent.getY() - this.dragOffset) - logPanel.topOffset));
                float oldTarget = this.thumbTargetY;
                if (newTarget != oldTarget) {
                    this.scrollDirection = newTarget > oldTarget ? 1.0f : -1.0f;
                    this.thumbTargetY = newTarget;
                    if (!this.updateScheduled) {
                        this.updateScheduled = true;
                        postOnAnimation(updateTask);
                    }
                    invalidate();
                }
                return true;
            }
            if (this.draggingHorizontal) {
                ScrollableFrameLayout fastScroller = logPanel.fastScroller;
                int maxOffset = fastScroller != null ? fastScroller.maxOffset : 0;
                float trackWidth = (getWidth() - this.horizontalLength) - (logPanel.edgeInset * 2.0f);
                if (maxOffset > 0 && trackWidth > 0.0f) {
                    float newX = Math.min(trackWidth, Math.max(0.0f, (motionEvent.getX() - this.dragOffset) - logPanel.edgeInset));
                    if (newX != this.thumbX) {
                        this.thumbX = newX;
                        // The rectangle moves at once so the thumb follows the finger, while
                        // updateScroll applies the offset on the next frame.
                        horizontal.offsetTo(logPanel.edgeInset + newX, horizontal.top);
                        if (!this.updateScheduled) {
                            this.updateScheduled = true;
                            postOnAnimation(updateTask);
                        }
                        invalidate();
                    }
                }
                return true;
            }
            return false;
        }
        // Other actions are consumed only while a drag is in progress.
        return this.draggingVertical || this.draggingHorizontal;
    }
}
