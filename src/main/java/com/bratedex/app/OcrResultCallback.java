/*
 * Handles a successful ML Kit text recognition by serializing each non-blank line that has bounds
 * into a JSON array of text, centre x and y (shifted by offsetX and offsetY), width and height.
 * The string is stored in result. The bitmap is then recycled and the latch counted down, so a
 * thread waiting on it can read the outcome. The shared cancelled flag decides whether this
 * callback may write the result at all.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

/**
 * Turns recognized text lines into a JSON array of text, center and size, then releases the bitmap.
 */
public final class OcrResultCallback implements OnSuccessListener<Text> {

    /**
     * Flipped to true by this callback before it writes. If it is already true, no result is
     * written.
     */
    public final AtomicBoolean cancelled;

    public final int offsetX;

    public final int offsetY;

    /**
     * Receives the JSON array string when this callback wins the flag.
     */
    public final AtomicReference result;

    public final Bitmap bitmap;

    public final CountDownLatch latch;

    public OcrResultCallback(AtomicBoolean cancelled, int offsetX, int offsetY, AtomicReference result, Bitmap bitmap, CountDownLatch latch) {
        this.cancelled = cancelled;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.result = result;
        this.bitmap = bitmap;
        this.latch = latch;
    }

    @Override
    public final void onSuccess(Text recognized) {
        // When the flag was already set, the JSON is skipped, but the bitmap is still recycled and
        // the latch still counted down, so a waiter is not left blocked.
        if (cancelled.compareAndSet(false, true)) {
            StringBuilder builder = new StringBuilder("[");
            boolean first = true;
            for (Object blockObject : Collections.unmodifiableList(recognized.getTextBlocks())) {
                Text.TextBlock block = (Text.TextBlock) blockObject;
                List lines;
                synchronized (block) {
                    lines = block.getLines();
                }
                for (Object lineObject : lines) {
                    Text.Line line = (Text.Line) lineObject;
                    String text = line.getText();
                    if (text == null) {
                        text = "";
                    }
                    text = text.trim();
                    if (text.isEmpty()) {
                        continue;
                    }
                    // A line without a bounding box is dropped, because no position can be
                    // reported for it.
                    Rect bounds = line.getBoundingBox();
                    if (bounds == null) {
                        continue;
                    }
                    // first flips only after an entry is written, so skipped lines never leave a
                    // leading or doubled comma.
                    if (!first) {
                        builder.append(",");
                    }
                    // Rect centres use integer maths. Bounds (10,20)-(110,60) with offsets 300 and
                    // 500 give x=360, y=540, w=100, h=40.
                    int centerX = bounds.centerX() + this.offsetX;
                    int centerY = bounds.centerY() + this.offsetY;
                    int width = bounds.width();
                    int height = bounds.height();
                    builder.append("{\"text\":");
                    // quote adds the surrounding quotes and escapes quotes, backslashes and
                    // control characters inside the text.
                    builder.append(JSONObject.quote(text));
                    builder.append(",\"x\":");
                    builder.append(centerX);
                    builder.append(",\"y\":");
                    builder.append(centerY);
                    builder.append(",\"w\":");
                    builder.append(width);
                    builder.append(",\"h\":");
                    builder.append(height);
                    builder.append("}");
                    first = false;
                }
            }
            builder.append("]");
            // If no line qualifies, the stored value is "[]".
            this.result.set(builder.toString());
        }

        // Recycling happens on both branches, so the bitmap must not be used once this callback
        // has run.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Counting down last means everything written above happens-before the return of await, so
        // the waiter sees the finished string.
        latch.countDown();
    }
}
