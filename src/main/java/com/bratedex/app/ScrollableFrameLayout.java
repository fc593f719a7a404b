/*
 * Lets the log panel's content scroll sideways by an offset kept and clamped here, while vertical
 * motion is forwarded to the panel's RecyclerView. Touches reach the children until a move passes
 * the touch slop horizontally. The frame then intercepts and handles the rest of the gesture,
 * turning both axes into scrolling and, on release, flings. Every offset change goes through
 * setOffset, which has the LogPanel sync its content and minimap. The OverScroller drives
 * horizontal flings through computeScroll.
 */
package com.bratedex.app;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.recyclerview.widget.RecyclerView;

// Frame that scrolls its content horizontally and forwards vertical drags to the panel's list.
public final class ScrollableFrameLayout extends FrameLayout {

    public final LogPanel host;

    public final OverScroller scroller;

    public final int touchSlop;

    /**
     * Horizontal scroll in pixels, kept within 0..maxOffset. When maxOffset is 0, drags are never
     * intercepted and horizontal flings are skipped.
     */
    public int offset;

    public int maxOffset;

    public float downX;

    public float lastX;

    public float lastY;

    public VelocityTracker velocityTracker;

    public ScrollableFrameLayout(LogPanel logPanel, Activity activity) {
        super(activity);
        host = logPanel;
        scroller = new OverScroller(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setClipChildren(true);
    }

    public final void setOffset(int n) {
        // With maxOffset 500, n=-30 becomes 0 and n=620 becomes 500. An unchanged value returns
        // without notifying the panel.
        n = Math.max(0, Math.min(n, maxOffset));
        if (n == offset)
            return;
        offset = n;
        LogPanel lp = host;
        lp.syncHorizontalOffset();
        lp.invalidateMinimap();
        ScrollbarView scrollbar = lp.minimapView;
        if (scrollbar != null)
            scrollbar.show();
    }

    @Override
    public final void computeScroll() {
        // While a fling runs, each frame applies its position through setOffset and requests the
        // next frame.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        LogPanel lp = host;
        // While a filter is active the frame never intercepts, so the children get the gesture.
        if (lp.filterActive)
            return false;
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                lastX = downX;
                lastY = ev.getRawY();
                // A new touch stops any running fling at its current position.
                if (!scroller.isFinished())
                    scroller.forceFinished(true);
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // A fresh tracker for each gesture keeps old movement out of the velocity.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (maxOffset > 0) {
                    // Only horizontal distance from the down point is tested, so vertical movement
                    // alone never triggers interception here.
                    float dX = Math.abs(ev.getRawX() - downX);
                    // Halve the slop while the list is still scrolling.
                    float slop = touchSlop;
                    if (lp.recyclerView != null && lp.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
                        slop *= 0.5F;
                    // With touchSlop 24 the threshold becomes 12 during a list scroll, so a 15 px
                    // drag intercepts then but not while the list is idle.
                    if (dX > slop) {
                        // Resetting the last point here means the first move handled in
                        // onTouchEvent starts from this point, so the slop distance does not jump
                        // the content.
                        lastX = ev.getRawX();
                        lastY = ev.getRawY();
                        return true;
                    }
                }
                if (velocityTracker != null)
                    velocityTracker.addMovement(ev);
                return false;
            default:
                return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // onTouchEvent can arrive without a tracker, for example after a release cleared it, so
        // one is obtained here.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getRawX();
                lastY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    // Velocity is in pixels per second, capped at 8000. Anything above 60 on an
                    // axis counts as a fling, negated because content moves against the finger.
                    velocityTracker.computeCurrentVelocity(1000, 8000);
                    int vX = (int) velocityTracker.getXVelocity();
                    int vY = (int) velocityTracker.getYVelocity();
                    // A cancel discards the velocity without flinging.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (Math.abs(vY) > 60) {
                            LogPanel lp = host;
                            if (lp.recyclerView != null)
                                lp.recyclerView.fling(0, -vY);
                        }
                        if (Math.abs(vX) > 60 && maxOffset > 0) {
                            // Flings from the current offset within 0..maxOffset, with the
                            // vertical range fixed at 0.
                            scroller.fling(this.offset, 0, -vX, 0, 0, maxOffset, 0, 0);
                            postInvalidateOnAnimation();
                        }
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float curX = ev.getRawX();
                float curY = ev.getRawY();
                // dx is positive when the finger moves left, which raises the offset. For example,
                // lastX 100.0 and curX 97.6 give dx=(int)2.4=2, and lastX becomes 98.0.
                int dx = (int) (lastX - curX);
                int dy = (int) (lastY - curY);
                // Only the whole pixels used are taken off, so slow sub-pixel moves add up.
                lastX -= dx;
                lastY -= dy;
                // setOffset clamps, so a drag past either edge stops there.
                if (dx != 0)
                    setOffset(offset + dx);
                if (dy != 0) {
                    RecyclerView rv = host.recyclerView;
                    if (rv != null) {
                        // Vertical moves scroll the list directly by the same pixel amount.
                        rv.scrollBy(0, dy);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    // Children are never allowed to block interception.
    @Override
    public final void requestDisallowInterceptTouchEvent(boolean disallow) {
        // The argument is ignored, so even the RecyclerView cannot stop this frame from taking
        // over a horizontal drag.
        super.requestDisallowInterceptTouchEvent(false);
    }
}
