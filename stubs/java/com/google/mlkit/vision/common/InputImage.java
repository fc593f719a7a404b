/*
 * STAND-IN (stubs/, not ML Kit): the served com.google.mlkit:vision-common InputImage logs every image through ML
 * Kit's telemetry, which needs MlKitContext (ML Kit's init provider and component runtime) and sends to Google's
 * servers; neither can be had here (no network beyond 127.0.0.1). This keeps the two members the app and the
 * tesseract-backed TextRecognizer use: fromBitmap and getBitmapInternal.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) throw new NullPointerException("bitmap");
        if (rotationDegrees % 90 != 0) throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
