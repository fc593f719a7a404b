/*
 * Runs ML Kit Chinese text recognition on a bitmap, optionally cropped to a region, and blocks the
 * caller for up to 10 seconds while it waits for the result. One shared instance creates the
 * recognizer lazily under a lock and then reuses it. recognizeRegion clamps a rectangle to the
 * screen capturer's latest frame and hands it to recognizeBlocks, which returns a structured
 * result. recognizeText follows the same steps but returns plain text. Both crop the bitmap, copy
 * it to ARGB_8888, fall back to recropping the capturer's latest frame when that copy fails, and
 * wait on a latch that the main-thread listeners release. They must therefore be called off the
 * main thread, because a waiting main thread would keep the listeners from running until the
 * timeout.
 */
package com.bratedex.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/**
 * 中文 OCR 引擎
 * 使用 ML Kit 中文文字识别。
 */
public final class OcrEngine {
    public static final OcrEngine INSTANCE = new OcrEngine();
    /**
     * Stays null until ensureRecognizer succeeds, and stays null after a failure, so the next call
     * tries again. Volatile so other threads see the assigned client.
     */
    public volatile TextRecognizer recognizer;

    /**
     * 延迟初始化 ML Kit 中文识别器（首次调用时创建）。
     */
    public synchronized TextRecognizer ensureRecognizer() {
        // Synchronized, so concurrent first calls create only one client.
        if (recognizer != null) return recognizer;
        try {
            recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
            AppLogger.getInstance().logInfo("ML Kit 中文 OCR 引擎就绪");
            return recognizer;
        } catch (Exception e) {
            AppLogger.getInstance().logError("ML Kit 初始化失败: " + e.getMessage());
            // A null return tells callers to give up on this request.
            return null;
        }
    }

    /**
     * 从最新截屏缓存中识别指定区域的文字（返回结构化结果）。
     * <p>
     * 直接从 ScreenCapturer 内存中裁剪帧缓存送 OCR，不触发截屏。
     *
     * @param context 用于获取 ScreenCapturer
     * @param x       区域左上角 X
     * @param y       区域左上角 Y
     * @param w       区域宽度
     * @param h       区域高度
     * @return 结构化识别结果（无可用截屏时返回 "[]"）
     */
    public String recognizeRegion(Context context, int x, int y, int w, int h) {
        ScreenCapturer capturer = ScreenCapturer.getInstance(context);
        android.graphics.Bitmap frame = capturer.latestFrame;
        // Uses only what is already cached and never triggers a capture, so before the first frame
        // arrives the result is "[]".
        if (frame == null || frame.isRecycled()) return "[]";
        // Clamps the origin inside the frame and keeps the size at least 1. For example, on a
        // 1080x2400 frame, x=1200, y=-5, w=300, h=100 gives roi {1079, 0, 1, 100}.
        int left = Math.max(0, Math.min(x, frame.getWidth() - 1));
        int top = Math.max(0, Math.min(y, frame.getHeight() - 1));
        int[] roi = {
                left,
                top,
                Math.max(1, Math.min(w, frame.getWidth() - left)),
                Math.max(1, Math.min(h, frame.getHeight() - top))
        };
        // Passes the whole frame plus the roi so that recognizeBlocks can report positions in
        // frame coordinates.
        return recognizeBlocks(context, frame, roi);
    }

    /**
     * 从 Bitmap 中识别文字（返回扁平字符串）。
     *
     * @param context 用于在拷贝失败时重新获取截屏缓存
     * @param bitmap  要识别的图像
     * @param roi     感兴趣区域 [x, y, w, h]，null 表示全图
     * @return 识别出的文本
     */
    public String recognizeText(android.content.Context context, Bitmap bitmap, int[] roi) {
        Bitmap target = bitmap;
        Bitmap cropped = null;
        if (roi != null) {
            try {
                // createBitmap throws when the roi falls outside the bitmap, and that case ends in
                // an empty string.
                cropped = Bitmap.createBitmap(bitmap, roi[0], roi[1], roi[2], roi[3]);
                target = cropped;
            } catch (Exception e) {
                return "";
            }
        }

        try {
            TextRecognizer rec = ensureRecognizer();
            if (rec == null) {
                AppLogger.getInstance().logError("OCR 引擎未就绪");
                if (roi != null && cropped != bitmap) cropped.recycle();
                return "";
            }

            Bitmap ocrBitmap;
            try {
                // Gives the recognizer its own immutable copy, which is released separately from
                // the caller's bitmap. copy throws IllegalStateException when the source has been
                // recycled, for example a frame replaced in the meantime.
                ocrBitmap = target.copy(Bitmap.Config.ARGB_8888, false);
            } catch (IllegalStateException e) {
                // The fallback applies the same roi to the capturer's current frame, so the roi is
                // assumed to use that frame's coordinates.
                android.graphics.Bitmap frame = ScreenCapturer.getInstance(context).latestFrame;
                if (frame == null || frame.isRecycled()) return "";
                android.graphics.Bitmap src;
                try {
                    src = roi != null
                            ? android.graphics.Bitmap.createBitmap(frame, roi[0], roi[1], roi[2], roi[3])
                            : frame;
                } catch (Exception e2) {
                    return "";
                }
                try {
                    ocrBitmap = src.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
                } catch (IllegalStateException e2) {
                    return "";
                } finally {
                    // The temporary crop of the frame is released, as in the block variant.
                    if (src != frame) src.recycle();
                }
            }

            // 释放裁剪临时 Bitmap（不影响 roi==null 的情况，因为 target==bitmap）
            if (roi != null && cropped != bitmap) cropped.recycle();

            // Past this point only ocrBitmap is still held, and it is recycled here on timeout.
            if (ocrBitmap == null) return "";

            // Rotation 0: the bitmap is treated as already upright.
            InputImage image = InputImage.fromBitmap(ocrBitmap, 0);
            java.util.concurrent.atomic.AtomicReference<String> resultRef = new java.util.concurrent.atomic.AtomicReference<>();
            java.util.concurrent.atomic.AtomicReference<String> errorRef = new java.util.concurrent.atomic.AtomicReference<>();
            // Set by whichever listener records first, or on timeout; shared with both listeners.
            java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

            // 注册识别成功与失败回调，任一回调都会释放 latch
            Task<Text> task = rec.process(image);
            java.util.concurrent.Executor callbackExecutor = TaskExecutors.MAIN_THREAD;
            // The same callback type serves both outcomes: success writes into resultRef and
            // failure into errorRef, and the code below reads these only after the latch has
            // opened.
            task.addOnSuccessListener(callbackExecutor, new BitmapRecycleCallback(cancelled, resultRef, ocrBitmap, latch));
            task.addOnFailureListener(callbackExecutor, new BitmapRecycleCallback(cancelled, errorRef, ocrBitmap, latch));

            // On timeout the shared flag is set so a late callback can tell it was abandoned, and
            // the copy is released here.
            if (!latch.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                cancelled.set(true);
                if (!ocrBitmap.isRecycled()) ocrBitmap.recycle();
                AppLogger.getInstance().logError("OCR 超时 (10s)");
                return "";
            }

            // A recorded error takes precedence over any text and yields an empty string.
            String error = errorRef.get();
            if (error != null) {
                AppLogger.getInstance().logError("OCR 失败: " + error);
                return "";
            }
            String text = resultRef.get();
            return text != null ? text : "";
        } catch (Exception e) {
            AppLogger.getInstance().logError("OCR 异常: " + e.getMessage());
            if (roi != null && cropped != bitmap) cropped.recycle();
            return "";
        }
    }

    /**
     * 识别文字并返回结构化结果（失败返回 "[]"），坐标按 roi 偏移换算。
     */
    public String recognizeBlocks(android.content.Context context, Bitmap bitmap, int[] roi) {
        Bitmap target = bitmap;
        Bitmap cropped = null;
        // The crop origin is kept so that block positions can be mapped back to the source bitmap.
        // With no roi both offsets stay 0.
        int offsetX = 0;
        int offsetY = 0;
        if (roi != null) {
            try {
                cropped = Bitmap.createBitmap(bitmap, roi[0], roi[1], roi[2], roi[3]);
                target = cropped;
                offsetX = roi[0];
                offsetY = roi[1];
            } catch (Exception e) {
                // Every failure path in this variant returns "[]", an empty structured result,
                // rather than an empty string.
                return "[]";
            }
        }

        try {
            TextRecognizer rec = ensureRecognizer();
            if (rec == null) {
                AppLogger.getInstance().logError("OCR 引擎未就绪");
                if (roi != null && cropped != bitmap) cropped.recycle();
                return "[]";
            }

            Bitmap ocrBitmap;
            try {
                ocrBitmap = target.copy(Bitmap.Config.ARGB_8888, false);
            } catch (IllegalStateException e) {
                android.graphics.Bitmap frame = ScreenCapturer.getInstance(context).latestFrame;
                if (frame == null || frame.isRecycled()) return "[]";
                android.graphics.Bitmap src;
                try {
                    src = roi != null
                            ? android.graphics.Bitmap.createBitmap(frame, roi[0], roi[1], roi[2], roi[3])
                            : frame;
                } catch (Exception e2) {
                    return "[]";
                }
                try {
                    ocrBitmap = src.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
                } catch (IllegalStateException e2) {
                    return "[]";
                } finally {
                    // 回收从截屏缓存裁剪出的临时 Bitmap
                    if (roi != null && src != frame && !src.isRecycled()) src.recycle();
                }
            }

            if (roi != null && cropped != bitmap) cropped.recycle();
            if (ocrBitmap == null) return "[]";

            InputImage image = InputImage.fromBitmap(ocrBitmap, 0);
            java.util.concurrent.atomic.AtomicReference<String> resultRef = new java.util.concurrent.atomic.AtomicReference<>();
            java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

            // 注册识别成功与失败回调，任一回调都会释放 latch
            Task<Text> task = rec.process(image);
            java.util.concurrent.Executor callbackExecutor = TaskExecutors.MAIN_THREAD;
            // Only the success callback receives resultRef and the offsets. After a failure
            // resultRef stays null and the method returns "[]".
            task.addOnSuccessListener(callbackExecutor, new OcrResultCallback(cancelled, offsetX, offsetY, resultRef, ocrBitmap, latch));
            task.addOnFailureListener(callbackExecutor, new OcrFailureListener(cancelled, ocrBitmap, latch));

            // A timeout is handled the same way as in recognizeText: mark the request cancelled,
            // release the copy and return the empty result.
            if (!latch.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                cancelled.set(true);
                if (!ocrBitmap.isRecycled()) ocrBitmap.recycle();
                AppLogger.getInstance().logError("OCR 超时 (10s)");
                return "[]";
            }

            String result = resultRef.get();
            return result != null ? result : "[]";
        } catch (Exception e) {
            AppLogger.getInstance().logError("OCR 异常: " + e.getMessage());
            if (roi != null && cropped != bitmap) cropped.recycle();
            return "[]";
        }
    }
}
