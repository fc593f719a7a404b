/*
 * Handles touches on the password field and toggles visibility when a press both starts and ends
 * on the eye icon, as judged by LoginActivity.isTouchOnEyeIcon from the x coordinate.
 * LoginActivity.eyeSwipeHandled carries state from DOWN to the later events, so the calls must
 * arrive in gesture order.
 */
package com.bratedex.app;

import android.view.MotionEvent;
import android.view.View;

public final class LoginSwipeTouchListener implements View.OnTouchListener {
    public final LoginActivity activity;

    public LoginSwipeTouchListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        LoginActivity a = activity;
        int actionMasked = motionEvent.getActionMasked();
        boolean handled = false;
        // DOWN records whether the touch began on the
        // icon, and every event is consumed while that flag is set.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            // MOVE and other events return the flag unchanged, so a press that began on the icon
            // keeps consuming events while it moves.
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_CANCEL) {
                    handled = a.eyeSwipeHandled;
                } else {
                    // CANCEL clears the flag but returns false, so the cancel is not consumed.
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
            float x = motionEvent.getX();
            boolean touchOnEyeIcon = a.isTouchOnEyeIcon(x);
            // A press that starts off the icon sets the flag to false, and none of its later
            // events are consumed here.
            a.eyeSwipeHandled = touchOnEyeIcon;
            if (touchOnEyeIcon) {
                handled = true;
            }
        }
        return handled;
    }
}
