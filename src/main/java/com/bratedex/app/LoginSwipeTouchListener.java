package com.bratedex.app;

import android.view.MotionEvent;
import android.view.View;

/**
 * Toggles password visibility when a touch both starts and ends over the eye icon.
 */
public final class LoginSwipeTouchListener implements View.OnTouchListener {
    public final LoginActivity activity;

    public LoginSwipeTouchListener(LoginActivity a) {
        activity = a;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        LoginActivity a = activity;
        a.getClass();
        int actionMasked = motionEvent.getActionMasked();
        boolean handled = false;
        // Action 0 is DOWN, 1 is UP and 3 is CANCEL. DOWN records whether the touch began on the
        // icon, and every event is consumed while that flag is set.
        if (actionMasked != 0) {
            if (actionMasked != 1) {
                if (actionMasked != 3) {
                    handled = a.eyeSwipeHandled;
                } else {
                    a.eyeSwipeHandled = false;
                }
            } else if (a.eyeSwipeHandled) {
                a.eyeSwipeHandled = false;
                float x = motionEvent.getX();
                if (a.isTouchOnEyeIcon(x)) {
                    a.setPasswordVisible(!a.passwordVisible);
                }
                handled = true;
            }
        } else {
            float x2 = motionEvent.getX();
            boolean touchOnEyeIcon = a.isTouchOnEyeIcon(x2);
            a.eyeSwipeHandled = touchOnEyeIcon;
            if (touchOnEyeIcon) {
                handled = true;
            }
        }
        return handled;
    }
}
