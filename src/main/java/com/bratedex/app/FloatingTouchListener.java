/*
 * Lets the user drag a floating control window and tell a drag apart from a tap. On touch-down it
 * records the start time, the raw pointer position and the window offset on the service. Each move
 * shifts the window by the distance travelled, and on release a quick, unmoved touch opens or
 * collapses the panel. Every release stores the window position under "x" and "y" in
 * "floating_prefs".
 */
package com.bratedex.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Drags the floating control; a short tap without movement toggles the panel.
 */
public final class FloatingTouchListener implements View.OnTouchListener {
    /**
     * Time of the last touch-down, used to measure how long a tap lasted.
     */
    public long downTime;
    public final FloatingControlService service;
    /**
     * Multiplied by three to give the distance that turns a touch into a drag.
     */
    public final int touchSlop;

    public FloatingTouchListener(FloatingControlService service, int touchSlop) {
        this.service = service;
        this.touchSlop = touchSlop;
    }

    @Override
    public final boolean onTouch(View anchor, MotionEvent event) {
        FloatingControlService service = this.service;
        int action = event.getAction();
        // Codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE. Any other code returns
        // false.
        if (action != 0) {
            if (action == 1) {
                // It is a tap only if the pointer never passed the drag threshold and the press
                // lasted under 300 ms.
                if (!service.moved && System.currentTimeMillis() - downTime < 300) {
                    if (service.panelExpanded) {
                        service.collapsePanel();
                    } else {
                        service.panelExpanded = true;
                        service.iconLayout.setVisibility(View.GONE);
                        service.panelLayout.setVisibility(View.VISIBLE);
                        service.refreshRunningScripts();
                        service.refreshLog();
                    }
                }
                // The position is saved after every release, whether it was a tap or a drag.
                service.getSharedPreferences("floating_prefs", Context.MODE_PRIVATE).edit().putInt("x", service.params.x).putInt("y", service.params.y).apply();
                return true;
            }
            if (action != 2) {
                return false;
            }
            int dx = (int) (event.getRawX() - service.downX);
            int dy = (int) (event.getRawY() - service.downY);
            // For example, with a touchSlop of 8 the pointer must move more than 24 px on either
            // axis before the touch counts as a drag.
            if (Math.abs(dx) > touchSlop * 3 || Math.abs(dy) > touchSlop * 3) {
                service.moved = true;
            }
            WindowManager.LayoutParams params = service.params;
            // The new position is the window offset recorded at touch-down plus the total pointer
            // movement since then, not since the last move.
            params.x = service.dragOffsetX + dx;
            params.y = service.dragOffsetY + dy;
            try {
                // A failure to update the layout is ignored and the drag continues.
                service.wm.updateViewLayout(service.rootLayout, params);
            } catch (Exception ignored) {
            }
            return true;
        }
        // Touch-down resets the moved flag and records the starting offsets used by the later
        // moves.
        downTime = System.currentTimeMillis();
        service.moved = false;
        WindowManager.LayoutParams params = service.params;
        service.dragOffsetX = params.x;
        service.dragOffsetY = params.y;
        service.downX = event.getRawX();
        service.downY = event.getRawY();
        return true;
    }
}
