/*
 * Lets a script thread wait for the outcome of an accessibility gesture: done holds whether the
 * gesture finished, and the latch, counted down in both callbacks, releases the waiting thread.
 */
package com.bratedex.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** 手势结果：取消时记为失败；两种结果都放行等待的脚本线程。 */
public final class GestureCallback extends AccessibilityService.GestureResultCallback {
    public final AtomicBoolean done;
    public final CountDownLatch latch;

    public GestureCallback(AtomicBoolean done, CountDownLatch latch) {
        this.done = done;
        this.latch = latch;
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        // done is set before countDown, so the thread released by the latch reads the final
        // result.
        done.set(true);
        latch.countDown();
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        done.set(false);
        AppLogger.getInstance().logWarning("手势被取消");
        latch.countDown();
    }
}
