/*
 * Collects the outcome of one ML Kit text recognition for a thread waiting on the latch. Whichever
 * of onSuccess or onFailure first flips the shared done flag stores its text or error message in
 * result. The bitmap is recycled only if it is not already, and the latch is counted down so the
 * waiter can read result.
 */
package com.bratedex.app;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** 只记录第一次结果（文本或错误信息），随后回收位图并放行等待方。 */
public final class BitmapRecycleCallback implements OnSuccessListener<Text>, OnFailureListener {
    public final AtomicBoolean done;
    public final AtomicReference result;
    public final Bitmap bitmap;
    public final CountDownLatch latch;

    public BitmapRecycleCallback(AtomicBoolean done, AtomicReference result, Bitmap bitmap, CountDownLatch latch) {
        this.done = done;
        this.result = result;
        this.bitmap = bitmap;
        this.latch = latch;
    }

    @Override
    public void onFailure(Exception error) {
        if (this.done.compareAndSet(false, true)) {
            // getMessage may return null, so a failure can leave result holding null.
            this.result.set(error.getMessage());
        }

        if (!this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }

        // The latch is counted down on every call, even one that lost the race for done, so the
        // waiter is never left blocked by a second callback.
        this.latch.countDown();
    }

    @Override
    public void onSuccess(Text text) {
        if (this.done.compareAndSet(false, true)) {
            this.result.set(text.getText());
        }

        if (!this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }

        this.latch.countDown();
    }
}
