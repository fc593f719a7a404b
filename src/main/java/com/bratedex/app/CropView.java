/*
 * Shows a bitmap that can be panned under a crop box that can be moved or resized by touch. The
 * image is placed by one shared transform, scale first and then offsetX and offsetY, applied
 * through applyMatrix, while the four crop edges stay in view coordinates. onSizeChanged fits the
 * image and centres a starting box. onTouchEvent picks a drag mode on each press and then changes
 * either the box or the offsets on each move, and onDraw dims everything outside the box.
 * getCropRect inverts the transform to report the box in bitmap pixels.
 */
package com.bratedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CropView extends ImageView {

    public final Paint overlayPaint = new Paint();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused by every applyMatrix call.
     */
    public final Matrix matrix = new Matrix();
    public float scale = 1.0f;
    public float offsetX = 0;
    public float offsetY = 0;
    /**
     * Set to half the fit scale in onSizeChanged.
     */
    public float minScale = 0.5f;

    /**
     * Crop box edges in view pixels, independent of the image transform; onSizeChanged sets their
     * first values.
     */
    public float cropLeft, cropTop, cropRight, cropBottom;

    /**
     * Position of the previous event, so each move applies only the change since the last one.
     */
    public float lastX, lastY;
    public final ScaleGestureDetector scaleDetector;
    public int touchMode = DRAG_NONE;

    // Touch modes
    public static final int DRAG_NONE   = 1;
    public static final int DRAG_MOVE   = 3;
    public static final int DRAG_RESIZE = 4;
    public static final int DRAG_PAN    = 2;
    public static final int DRAG_ZOOM   = 5;

    /**
     * Bitmask of the edges being dragged; a corner sets two bits, so the resize code tests each
     * edge bit on its own.
     */
    public int dragEdges = EDGE_NONE;
    private static final int EDGE_NONE   = 0;
    private static final int EDGE_TOP    = 1 << 0;
    private static final int EDGE_BOTTOM = 1 << 1;
    private static final int EDGE_LEFT   = 1 << 2;
    private static final int EDGE_RIGHT  = 1 << 3;
    private static final int EDGE_CORNER_TL = EDGE_TOP | EDGE_LEFT;
    private static final int EDGE_CORNER_TR = EDGE_TOP | EDGE_RIGHT;
    private static final int EDGE_CORNER_BL = EDGE_BOTTOM | EDGE_LEFT;
    private static final int EDGE_CORNER_BR = EDGE_BOTTOM | EDGE_RIGHT;

    public CropRectListener cropListener;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the ImageView draw the bitmap with the matrix set in applyMatrix
        // instead of fitting it itself.
        setScaleType(ScaleType.MATRIX);

        overlayPaint.setColor(0xAA000000);
        overlayPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.5f);

        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setStyle(Paint.Style.FILL);

        gridPaint.setColor(0x55FFFFFF);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);

        // Created in the constructor so it exists before the first touch; onTouchEvent passes it
        // every event before choosing a mode.
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureHandler(this, 1));
    }

    /**
     * Null when the drawable is missing or is not a BitmapDrawable; the size helpers below then
     * report 0.
     */
    private Bitmap getBitmap() {
        if (getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) getDrawable()).getBitmap();
        }
        return null;
    }

    private int getImageWidth() {
        Bitmap bmp = getBitmap();
        return bmp != null ? bmp.getWidth() : 0;
    }

    private int getImageHeight() {
        Bitmap bmp = getBitmap();
        return bmp != null ? bmp.getHeight() : 0;
    }

    /**
     * Scale is applied before translation, so a bitmap point x lands at x * scale + offsetX on
     * screen; getCropRect undoes exactly this.
     */
    public final void applyMatrix() {
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        setImageMatrix(matrix);
    }

    // Shifts the crop rectangle back inside the view bounds
    public final void clampRect() {
        if (cropLeft < 0) { cropRight -= cropLeft; cropLeft = 0; }
        if (cropTop < 0) { cropBottom -= cropTop; cropTop = 0; }
        if (cropRight > getWidth()) { cropLeft -= cropRight - getWidth(); cropRight = getWidth(); }
        if (cropBottom > getHeight()) { cropTop -= cropBottom - getHeight(); cropBottom = getHeight(); }
    }

    /**
     * dx and dy are +1 or -1 and point from the corner into the box, so each arm runs 24 px along
     * its edge; the bars are 3 px thick and centred on the edge line.
     */
    public final void drawCorner(Canvas canvas, float x, float y, int dx, int dy) {
        float gap = 3.0f * dy;
        float end = x + dx * 24f;
        canvas.drawRect(x, y - gap, end, y, handlePaint);
        canvas.drawRect(x, y - 1.5f, end, y + 1.5f, handlePaint);
        canvas.drawRect(x - 1.5f, y, x + 1.5f, y + dy * 24f, handlePaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap bmp = getBitmap();
        if (bmp == null) return;

        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW == 0 || viewH == 0) return;

        int imgW = bmp.getWidth();
        int imgH = bmp.getHeight();

        float scaleX = (float) viewW / imgW;
        float scaleY = (float) viewH / imgH;
        scale = Math.min(scaleX, scaleY);
        minScale = 0.5f * scale;
        offsetX = (viewW - imgW * scale) / 2f;
        offsetY = (viewH - imgH * scale) / 2f;

        applyMatrix();

        int vw = getWidth();
        int vh = getHeight();
        // The starting box is 60% of the view width and 40% of its height, centred; in that
        // 1080x1920 view it runs from 216,576 to 864,1344.
        float cropW = vw * 0.6f;
        float cropH = vh * 0.4f;
        cropLeft = (vw - cropW) / 2f;
        cropTop = (vh - cropH) / 2f;
        cropRight = cropLeft + cropW;
        cropBottom = cropTop + cropH;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // Four bands cover everything outside the box without overlapping: full-width bands above
        // and below, and side bands only between cropTop and cropBottom, so no area is dimmed
        // twice.
        canvas.drawRect(0, 0, w, cropTop, overlayPaint);
        canvas.drawRect(0, cropBottom, w, h, overlayPaint);
        canvas.drawRect(0, cropTop, cropLeft, cropBottom, overlayPaint);
        canvas.drawRect(cropRight, cropTop, w, cropBottom, overlayPaint);
        canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, borderPaint);

        float cropW = cropRight - cropLeft;
        float cropH = cropBottom - cropTop;
        // Two vertical and two horizontal lines split the box into thirds.
        for (int i = 1; i <= 2; i++) {
            float x = cropLeft + cropW * i / 3f;
            float y = cropTop + cropH * i / 3f;
            canvas.drawLine(x, cropTop, x, cropBottom, gridPaint);
            canvas.drawLine(cropLeft, y, cropRight, y, gridPaint);
        }

        drawCorner(canvas, cropLeft, cropTop, 1, 1);
        drawCorner(canvas, cropRight, cropTop, -1, 1);
        drawCorner(canvas, cropLeft, cropBottom, 1, -1);
        drawCorner(canvas, cropRight, cropBottom, -1, -1);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so its gesture state is current before the mode is
        // chosen.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();

                if (scaleDetector.isInProgress()) {
                    touchMode = DRAG_ZOOM;
                } else {
                    // Corners are tested before edges, so a press within 28 px of both a vertical
                    // and a horizontal edge drags two edges at once; an edge alone is picked only
                    // more than 28 px from either end of it.
                    float tx = event.getX(), ty = event.getY();
                    dragEdges = EDGE_NONE;
                    if (nearEdge(tx, cropLeft) && nearEdge(ty, cropTop)) {
                        dragEdges = EDGE_CORNER_TL;
                    } else if (nearEdge(tx, cropRight) && nearEdge(ty, cropTop)) {
                        dragEdges = EDGE_CORNER_TR;
                    } else if (nearEdge(tx, cropLeft) && nearEdge(ty, cropBottom)) {
                        dragEdges = EDGE_CORNER_BL;
                    } else if (nearEdge(tx, cropRight) && nearEdge(ty, cropBottom)) {
                        dragEdges = EDGE_CORNER_BR;
                    } else if (nearEdge(ty, cropTop) && tx > cropLeft + 28 && tx < cropRight - 28) {
                        dragEdges = EDGE_TOP;
                    } else if (nearEdge(ty, cropBottom) && tx > cropLeft + 28 && tx < cropRight - 28) {
                        dragEdges = EDGE_BOTTOM;
                    } else if (nearEdge(tx, cropLeft) && ty > cropTop + 28 && ty < cropBottom - 28) {
                        dragEdges = EDGE_LEFT;
                    } else if (nearEdge(tx, cropRight) && ty > cropTop + 28 && ty < cropBottom - 28) {
                        dragEdges = EDGE_RIGHT;
                    }

                    // A press on no edge moves the box only when it lies more than 28 px inside
                    // it; every other press, including one outside the box, pans the image.
                    if (dragEdges != EDGE_NONE) {
                        touchMode = DRAG_RESIZE;
                    } else if (tx > cropLeft + 28 && tx < cropRight - 28 && ty > cropTop + 28 && ty < cropBottom - 28) {
                        touchMode = DRAG_MOVE;
                    } else {
                        touchMode = DRAG_PAN;
                    }
                    // 请求父容器不拦截，防止它接手吞掉事件
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true claims the gesture, so the later move and up events arrive here.
                return true;

            case MotionEvent.ACTION_MOVE:
                // Once zooming, moves are ignored until the gesture ends; a second finger also
                // switches to zoom.
                if (touchMode == DRAG_ZOOM) break;
                if (event.getPointerCount() > 1) {
                    touchMode = DRAG_ZOOM;
                    break;
                }
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();

                if (touchMode == DRAG_RESIZE) {
                    // Each moved edge stops at the view border and stays at least 60 px from its
                    // opposite edge.
                    if ((dragEdges & EDGE_TOP) != 0) { cropTop = Math.max(0, cropTop + dy); if (cropTop > cropBottom - 60) cropTop = cropBottom - 60; }
                    if ((dragEdges & EDGE_BOTTOM) != 0) { cropBottom = Math.min(getHeight(), cropBottom + dy); if (cropBottom < cropTop + 60) cropBottom = cropTop + 60; }
                    if ((dragEdges & EDGE_LEFT) != 0) { cropLeft = Math.max(0, cropLeft + dx); if (cropLeft > cropRight - 60) cropLeft = cropRight - 60; }
                    if ((dragEdges & EDGE_RIGHT) != 0) { cropRight = Math.min(getWidth(), cropRight + dx); if (cropRight < cropLeft + 60) cropRight = cropLeft + 60; }
                    // clampRect shifts the box back if the 60 px minimum pushed an edge past the
                    // view.
                    clampRect();
                    if (cropListener != null) {
                        // Reaches the activity through the listener's target field, so the
                        // listener must be a MultiCallbackHandler whose target is a CropActivity,
                        // or these casts throw ClassCastException.
                        CropActivity activity = (CropActivity) ((MultiCallbackHandler) cropListener).target;
                        activity.updateSizeText();
                    }
                } else if (touchMode == DRAG_MOVE) {
                    // Width and height are saved first, so the move translates the box without
                    // changing its size.
                    float w = cropRight - cropLeft;
                    float h = cropBottom - cropTop;
                    cropLeft += dx; cropTop += dy;
                    cropRight = cropLeft + w; cropBottom = cropTop + h;
                    clampRect();
                    if (cropListener != null) {
                        CropActivity activity = (CropActivity) ((MultiCallbackHandler) cropListener).target;
                        activity.updateSizeText();
                    }
                } else if (touchMode == DRAG_PAN) {
                    // Panning moves only the image; the box stays put on screen, so the bitmap
                    // region that getCropRect reports changes.
                    offsetX += dx;
                    offsetY += dy;
                    applyMatrix();
                }
                // Redraws the overlay after a resize, move or pan; zoom mode breaks out before
                // reaching this.
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The mode resets when the gesture ends, and dragEdges is recomputed on the next
                // press.
                touchMode = DRAG_NONE;
                break;
        }
        // Any other action, such as another pointer going down, also ends here and is consumed.
        return true;
    }

    /**
     * Strict 28 px tolerance; onTouchEvent uses the same 28 to keep the corner, edge and inner
     * zones apart.
     */
    public static boolean nearEdge(float a, float b) {
        return Math.abs(a - b) < 28;
    }

    /**
     * Maps the box back through the inverse of applyMatrix and clamps it to the bitmap. With the
     * onSizeChanged example, a box from 216,576 to 864,1344 gives left round(216 / 0.54) = 400,
     * top round(-114 / 0.54) = -211 clamped to 0, right 1600, and bottom round(654 / 0.54) = 1211
     * clamped to 1000. Right and bottom are then kept at least 4 past left and top, even beyond
     * the bitmap; with no bitmap the result is a 4x4 box.
     */
    public int[] getCropRect() {
        float invScale = 1.0f / scale;
        int left = Math.max(0, Math.round((cropLeft - offsetX) * invScale));
        int top = Math.max(0, Math.round((cropTop - offsetY) * invScale));
        int right = Math.min(getImageWidth(), Math.round((cropRight - offsetX) * invScale));
        int bottom = Math.min(getImageHeight(), Math.round((cropBottom - offsetY) * invScale));

        if (right <= left + 4) right = left + 4;
        if (bottom <= top + 4) bottom = top + 4;

        return new int[]{left, top, right, bottom};
    }

    /**
     * onTouchEvent uses the stored listener after each resize or move step.
     */
    public void setOnCropRectChangedListener(CropRectListener listener) {
        this.cropListener = listener;
    }

}
