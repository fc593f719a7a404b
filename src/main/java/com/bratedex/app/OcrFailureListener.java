package com.bratedex.app;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** 结构化 OCR 的失败回调：不记录结果（调用方得到 "[]"），只占位、回收位图并放行等待方。 */
public final class OcrFailureListener implements OnFailureListener {
    public final AtomicBoolean cancelled;
    public final Bitmap bitmap;
    public final CountDownLatch latch;

    public OcrFailureListener(AtomicBoolean cancelled, Bitmap bitmap, CountDownLatch latch) {
        this.cancelled = cancelled;
        this.bitmap = bitmap;
        this.latch = latch;
    }

    @Override
    public void onFailure(Exception e) {
        cancelled.set(true);
        AppLogger.getInstance().logError("OCR 识别失败: " + e.getMessage());
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        latch.countDown();
    }
}
