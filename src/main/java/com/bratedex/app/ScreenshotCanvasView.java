/*
 * Shows a screenshot bitmap scaled to fit and centred in the view, and turns touch gestures on it
 * into ActionStep records: taps, swipes, one rectangular region, single-pixel colour picks and
 * accumulated multi-point colour picks. onTouchEvent tracks each single-finger gesture, and on
 * release it clears actions, adds one new step and passes it to the listener; a region drag
 * instead edits the existing region step in place. onDraw overlays the stored steps, a live
 * preview of the gesture, a crosshair and a magnifier loupe. Drawing and touch share imageScale
 * and imageOffsetX/Y, which updateImageMatrix sets, to convert between screen and bitmap pixels.
 * updateSamplePoint feeds the loupe and writes the touched pixel's coordinates and colour into the
 * host activity's text views.
 */
package com.bratedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The superclass draws the bitmap through the matrix set in updateImageMatrix, and this class
 * paints its overlays on top. The only constructor takes an AttributeSet, as used when the view is
 * inflated from a layout.
 */
public class ScreenshotCanvasView extends ImageView {

    /**
     * Modes 0–4 are tap, swipe, region, find colour and multi-point find colour, per the branches
     * in onDraw and onTouchEvent. ActionStep.type uses the same numbers.
     */
    public static final int MODE_TAP = 0;

    // 绘制动作
    public final ArrayList<ActionStep> actions = new ArrayList<>();
    // 多点找色累积坐标
    public final ArrayList<int[]> points = new ArrayList<>();
    /**
     * Holds the colour strings that match points index for index: one "#RRGGBB" value per point. A
     * mode-4 release adds one entry to each list and copies both into a fresh step. Only
     * clearMarks empties them, so changing mode leaves the accumulated points in place.
     */
    public final ArrayList<String> colors = new ArrayList<>();

    // 绘制用画笔
    public final Paint pointFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Some shared paints are recoloured or resized during drawing (pointFillPaint, indexTextPaint,
     * sizeTextPaint, loupeCrossPaint, labelBackgroundPaint). A draw step that relies on a colour
     * or size sets it just before use rather than trusting the constructor value.
     */
    public final Paint pointStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint indexTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint firstPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arrowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arrowHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dashedRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint colorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint whiteStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circleOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint loupeRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint loupeCrossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every frame; onDraw resets it before adding the loupe circle, so no allocation
     * happens per draw.
     */
    public final Path loupePath = new Path();
    public final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sizeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 当前操作模式
    public int mode = MODE_TAP;

    // 触摸状态
    public float downX, downY;
    /**
     * Set to the down position and left unchanged for the rest of the gesture. A swipe commit uses
     * it as the start point, and region mode uses it as the fixed corner of the preview rectangle.
     */
    public float startX, startY;     // 手势起始坐标
    public float currentX, currentY; // 手势当前坐标
    /**
     * Becomes true once the finger has travelled more than 20 screen pixels from downX/downY.
     * Swipe and region commits need it, so a short tap in those modes adds nothing.
     */
    public boolean moved = false;     // 是否发生了拖拽/移动
    /**
     * Set by any extra pointer going down or up, so the release that ends such a gesture discards
     * it instead of committing a step.
     */
    public boolean multiTouch = false; // 是否曾经检测到多个手指（用于抑制对应事件）

    // 选区拖动状态
    private static final int DRAG_NONE   = 0;
    /**
     * Handle codes picked by the hit test on ACTION_DOWN in region mode: MOVE shifts the whole
     * rectangle, TL to BR are the corners, and TOP to RIGHT are the edge midpoints.
     */
    private static final int DRAG_MOVE   = 1;
    private static final int DRAG_TL     = 2;
    private static final int DRAG_TR     = 3;
    private static final int DRAG_BL     = 4;
    private static final int DRAG_BR     = 5;
    private static final int DRAG_TOP    = 6;
    private static final int DRAG_BOTTOM = 7;
    private static final int DRAG_LEFT   = 8;
    private static final int DRAG_RIGHT  = 9;

    /**
     * When not DRAG_NONE, ACTION_MOVE reshapes the stored region step instead of drawing a new
     * rectangle, and ACTION_UP finishes the edit rather than creating a step.
     */
    public int dragHandle = DRAG_NONE;
    /**
     * Taken from screenToImageUnclamped, so it can lie outside the bitmap. Later finger positions
     * are measured against it using the same unclamped mapping.
     */
    public int dragOffsetX, dragOffsetY;   // 手势开始时触点的图像坐标
    /**
     * A snapshot taken at touch-down. Each move computes the new bounds from this snapshot and the
     * total finger travel, so rounding does not build up across many move events.
     */
    public int rectLeft, rectTop, rectRight, rectBottom;  // 手势开始时的选区边界（图像坐标）

    // 图像缩放映射
    public final Matrix imageMatrix = new Matrix();
    /**
     * Screen pixels per bitmap pixel. updateImageMatrix sets it to the fit-to-view scale, and
     * every coordinate conversion divides or multiplies by it.
     */
    public float imageScale = 1f;
    /**
     * Screen position of the bitmap's top-left corner; it is non-zero on the axis where the fitted
     * bitmap leaves empty bars.
     */
    public float imageOffsetX = 0f, imageOffsetY = 0f;
    /**
     * Starts at 0.5 and is set to 30% of the fit scale each time updateImageMatrix completes.
     */
    public float minScale = 0.5f;
    public float lastFocusX, lastFocusY;   // 双指缩放上一次的焦点

    // 手势当前是否正在绘制（用于 onDraw 中判断是否显示预览）
    public boolean drawingGesture = false;

    public OnActionCompletedListener actionListener;

    // 放大镜状态
    public int touchImageX = -1, touchImageY = -1;
    /**
     * True while the last sampled finger position mapped into the bitmap. It drives the crosshair
     * in onDraw and the white preview circle for tap and colour modes.
     */
    public boolean hasTouch = false;
    /**
     * Raw screen position of the finger, used to place the loupe and the line joining the loupe to
     * the touch point.
     */
    public float touchX, touchY;
    /**
     * Set and cleared together with hasTouch by updateSamplePoint, and cleared at the end of every
     * gesture.
     */
    public boolean loupeVisible = false;
    /**
     * Copies of touchImageX/Y taken in updateSamplePoint; the loupe centres its magnified source
     * on this pixel and labels it.
     */
    public int sampleX, sampleY;

    // 双指缩放手势检测
    public final ScaleGestureDetector scaleDetector;

    /**
     * Configures every overlay paint once. Line and text sizes that carry a density factor are in
     * dp, and the rest are raw pixels. The scale detector receives every touch event first from
     * onTouchEvent.
     */
    public ScreenshotCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies the matrix given to setImageMatrix only in MATRIX scale type. Without
        // it, the drawn bitmap would not match imageScale and the offsets, and touches would map
        // to the wrong pixels.
        setScaleType(ScaleType.MATRIX);
        whiteFillPaint.setColor(Color.WHITE);
        whiteFillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(0xFF2196F3);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        arrowLinePaint.setColor(0xFF4CAF50);
        arrowLinePaint.setStyle(Paint.Style.STROKE);
        // Converts dp to pixels; for example, at density 3 the 2dp arrow line is 6 pixels wide.
        float density = getResources().getDisplayMetrics().density;
        arrowLinePaint.setStrokeWidth(2 * density);
        arrowLinePaint.setStrokeCap(Paint.Cap.ROUND);
        arrowHeadPaint.setColor(0xFF4CAF50);
        arrowHeadPaint.setStyle(Paint.Style.FILL);
        dashedRectPaint.setColor(0xFFFF9800);
        dashedRectPaint.setStyle(Paint.Style.STROKE);
        dashedRectPaint.setStrokeWidth(2.5f);
        // Dash pattern of 12 pixels drawn followed by 8 pixels skipped, starting at phase 0.
        dashedRectPaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
        rectFillPaint.setColor(0x22FF9800);
        rectFillPaint.setStyle(Paint.Style.FILL);
        colorFillPaint.setColor(0x88000000);
        colorFillPaint.setStyle(Paint.Style.FILL);
        whiteStrokePaint.setColor(Color.WHITE);
        whiteStrokePaint.setStyle(Paint.Style.STROKE);
        whiteStrokePaint.setStrokeWidth(2);
        circleOuterPaint.setColor(0x66000000);
        circleOuterPaint.setStyle(Paint.Style.STROKE);
        circleOuterPaint.setStrokeWidth(3);
        labelBackgroundPaint.setColor(0xCC000000);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        sizeTextPaint.setColor(Color.WHITE);
        sizeTextPaint.setTextSize(28);
        sizeTextPaint.setFakeBoldText(true);
        crosshairPaint.setColor(0x66FFFFFF);
        crosshairPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        backdropPaint.setColor(0xFF1A1A2E);
        backdropPaint.setStyle(Paint.Style.FILL);
        pointFillPaint.setStyle(Paint.Style.FILL);
        pointStrokePaint.setColor(0xFF9C27B0);
        pointStrokePaint.setStyle(Paint.Style.STROKE);
        pointStrokePaint.setStrokeWidth(2.5f);
        indexTextPaint.setColor(Color.WHITE);
        indexTextPaint.setTextSize(20);
        indexTextPaint.setFakeBoldText(true);
        indexTextPaint.setTextAlign(Paint.Align.CENTER);
        firstPointPaint.setColor(0xFFFF5722);
        firstPointPaint.setStyle(Paint.Style.STROKE);
        firstPointPaint.setStrokeWidth(3.5f);
        handleFillPaint.setColor(Color.WHITE);
        handleFillPaint.setStyle(Paint.Style.FILL);
        handleStrokePaint.setColor(0xFFFF9800);
        handleStrokePaint.setStyle(Paint.Style.STROKE);
        handleStrokePaint.setStrokeWidth(1 * density);
        loupeRingPaint.setColor(0xFFAAAAAA);
        loupeRingPaint.setStyle(Paint.Style.STROKE);
        loupeRingPaint.setStrokeWidth(2.5f * density);
        loupeCrossPaint.setColor(0x99FF5722);
        loupeCrossPaint.setStrokeWidth(1.5f * density);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureHandler(this, 2));
    }

    public void setOnActionCompletedListener(OnActionCompletedListener listener) {
        this.actionListener = listener;
    }

    /**
     * Cancels any in-progress preview so the old mode's shape is not drawn under the new mode.
     * Stored actions and multi-point lists are kept.
     */
    public void setMode(int newMode) {
        mode = newMode;
        drawingGesture = false;
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    // === 图像坐标转换 ===

    private Bitmap getBitmap() {
        // Returns null when there is no drawable or it is not bitmap-backed. The conversion, loupe
        // and commit code then skips its work.
        if (getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) getDrawable()).getBitmap();
        }
        return null;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The superclass draws the bitmap first, so everything below paints over it.
        super.onDraw(canvas);

        // 绘制坐标十字准线
        if (hasTouch) {
            float[] screen = imageToScreen(touchImageX, touchImageY);
            canvas.drawLine(0, screen[1], getWidth(), screen[1], crosshairPaint);
            canvas.drawLine(screen[0], 0, screen[0], getHeight(), crosshairPaint);
        }

        // In multi-point mode the marks are drawn before the loupe so the loupe covers them and
        // redraws the nearby ones magnified. Other modes draw their steps after the loupe, on top
        // of it.
        boolean isMultiPointMode = (mode == 4);
        List<ActionStep> actionList = actions;

        // 多点模式：主画布上显示已标记的点
        if (isMultiPointMode) {
            for (ActionStep action : actionList) {
                drawAction(canvas, action);
            }
        }

        // 放大镜：跟随触摸点，浮在画面上方
        if (loupeVisible && getBitmap() != null) {
            Bitmap bitmap = getBitmap();
            if (bitmap != null) {
                float density = getResources().getDisplayMetrics().density;
                // The loupe magnifies at four times the current on-screen scale. At imageScale 0.5
                // each bitmap pixel fills 2 screen pixels inside the loupe.
                float loupeR = 56 * density;
                float zoom = imageScale * 4;

                // Prefers a spot 144dp above the finger. If that pokes above the view, it flips
                // below, then clamps the centre so the circle stays inside all four edges. For
                // example, with density 2 and touchY 100, the centre moves from -188 to 388.
                float distY = 144 * density;
                float loupeLeft = touchX;
                float loupeTop = touchY - distY;
                if (loupeTop - loupeR < 0) loupeTop = touchY + distY;
                if (loupeTop - loupeR < 0) loupeTop = loupeR;
                if (loupeTop + loupeR > getHeight()) loupeTop = getHeight() - loupeR;
                if (loupeLeft - loupeR < 0) loupeLeft = loupeR;
                if (loupeLeft + loupeR > getWidth()) loupeLeft = getWidth() - loupeR;

                float cx = loupeLeft, cy = loupeTop;
                // Draws a pointer from the bottom of the loupe to the finger before the clip is
                // applied, so it is not cut off by the circle.
                canvas.drawLine(cx, cy + loupeR, touchX, touchY, loupeCrossPaint);
                canvas.save();
                loupePath.reset();
                loupePath.addCircle(cx, cy, loupeR, Path.Direction.CW);
                // Clipping to the circle keeps the magnified bitmap, grid and marks inside the
                // loupe. The dark fill shows where the source runs off the bitmap.
                canvas.clipPath(loupePath);
                canvas.drawColor(0xFF1A1A2E);

                // 从原图源区域直接绘制到放大镜区域
                float srcHalfW = loupeR / zoom;
                float srcHalfH = loupeR / zoom;
                float bw = bitmap.getWidth(), bh = bitmap.getHeight();
                if (srcHalfW < 1) srcHalfW = 1;
                if (srcHalfH < 1) srcHalfH = 1;

                // Adding 0.5 centres the window on the middle of the sampled pixel, matching the
                // crosshair and imageToScreen.
                float centerX = sampleX + 0.5f, centerY = sampleY + 0.5f;
                float rawSrcLeft = centerX - srcHalfW, rawSrcTop = centerY - srcHalfH;
                float rawSrcRight = centerX + srcHalfW, rawSrcBottom = centerY + srcHalfH;
                // The window is clipped to the bitmap, so near an edge it shrinks on one side
                // while the centre stays fixed.
                float visSrcLeft = Math.max(0, rawSrcLeft), visSrcTop = Math.max(0, rawSrcTop);
                float visSrcRight = Math.min(bw, rawSrcRight), visSrcBottom = Math.min(bh, rawSrcBottom);

                float srcW = visSrcRight - visSrcLeft;
                float srcH = visSrcBottom - visSrcTop;
                // Scale that would stretch the clipped window across the full diameter. Taking the
                // smaller of the two axes keeps pixels square. For example, a window clipped to
                // 66×112 pixels with loupeR 112 gives 3.39 and 2, so 2 is used. If the window is
                // empty on an axis, the nominal zoom is used.
                float scaleX = srcW > 0 ? (loupeR * 2) / srcW : zoom;
                float scaleY = srcH > 0 ? (loupeR * 2) / srcH : zoom;
                float actualZoom = Math.min(scaleX, scaleY);

                // 目标绘制区域（根据实际裁剪后的源区域比例进行缩放）
                float destLeft = cx - (centerX - visSrcLeft) * actualZoom;
                float destTop = cy - (centerY - visSrcTop) * actualZoom;
                float destRight = destLeft + srcW * actualZoom;
                float destBottom = destTop + srcH * actualZoom;

                // Source edges are floored on the left and top and ceiled on the right and bottom,
                // so partly visible edge pixels are still drawn.
                Rect srcRect = new Rect((int) visSrcLeft, (int) visSrcTop, (int) Math.ceil(visSrcRight), (int) Math.ceil(visSrcBottom));
                RectF destRect = new RectF(destLeft, destTop, destRight, destBottom);

                canvas.drawBitmap(bitmap, srcRect, destRect, null);

                // 绘制网格线（缩放倍数较大时）
                if (actualZoom >= 6) {
                    Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    gridPaint.setColor(0x33FFFFFF);
                    gridPaint.setStrokeWidth(0.5f);
                    for (float x = destLeft + (float) (Math.ceil(visSrcLeft) - visSrcLeft) * actualZoom; x < destRight; x += actualZoom) {
                        canvas.drawLine(x, Math.max(destTop, cy - loupeR), x, Math.min(destBottom, cy + loupeR), gridPaint);
                    }
                    for (float y = destTop + (float) (Math.ceil(visSrcTop) - visSrcTop) * actualZoom; y < destBottom; y += actualZoom) {
                        canvas.drawLine(Math.max(destLeft, cx - loupeR), y, Math.min(destRight, cx + loupeR), y, gridPaint);
                    }
                }

                // 在放大镜内绘制多点找色的点
                float prevTextSize = indexTextPaint.getTextSize();
                int prevTextColor = indexTextPaint.getColor();
                Paint.Style prevTextStyle = indexTextPaint.getStyle();
                float prevStrokeW = indexTextPaint.getStrokeWidth();
                indexTextPaint.setTextSize(12);
                for (ActionStep action : actionList) {
                    if (action.type != 4) continue;
                    for (int k = 0; k < action.colorPoints.size(); k++) {
                        int[] pt = action.colorPoints.get(k);
                        float pax = pt[0], pay = pt[1];
                        // Skips points outside the magnified source window. Those inside are
                        // mapped with the same offset and scale used for the bitmap, so each mark
                        // sits on its pixel.
                        if (pax < visSrcLeft || pax > visSrcRight || pay < visSrcTop || pay > visSrcBottom) continue;
                        float mx = destLeft + (pax + 0.5f - visSrcLeft) * actualZoom;
                        float my = destTop + (pay + 0.5f - visSrcTop) * actualZoom;
                        // pointColors holds one hex string per point, by index. A missing entry keeps
                        // the previous fill colour, and an unparseable one falls back to white.
                        String hex = k < action.pointColors.size() ? action.pointColors.get(k) : null;
                        if (hex != null) {
                            try { pointFillPaint.setColor(Color.parseColor(hex)); } catch (Exception e) { pointFillPaint.setColor(Color.WHITE); }
                        }
                        canvas.drawCircle(mx, my, 10, k == 0 ? firstPointPaint : pointStrokePaint);
                        canvas.drawCircle(mx, my, 8, pointFillPaint);
                        int pixelColor = pointFillPaint.getColor();
                        // Integer brightness using weights 299, 587 and 114 per thousand. Pure
                        // white gives 255, which is above 150, so its number is drawn in black.
                        // Dark fills get white numbers.
                        int luma = (299 * Color.red(pixelColor) + 587 * Color.green(pixelColor) + 114 * Color.blue(pixelColor)) / 1000;
                        String seqLabel = String.valueOf(k + 1);
                        // Each number is drawn twice, first as a black outline stroke and then
                        // filled, so it stays readable on any fill colour.
                        indexTextPaint.setStyle(Paint.Style.STROKE);
                        indexTextPaint.setStrokeWidth(2f);
                        indexTextPaint.setColor(Color.BLACK);
                        canvas.drawText(seqLabel, mx, my + 4.5f, indexTextPaint);
                        indexTextPaint.setStyle(Paint.Style.FILL);
                        indexTextPaint.setColor(luma > 150 ? Color.BLACK : Color.WHITE);
                        canvas.drawText(seqLabel, mx, my + 4.5f, indexTextPaint);
                    }
                }
                indexTextPaint.setTextSize(prevTextSize);
                indexTextPaint.setColor(prevTextColor);
                indexTextPaint.setStyle(prevTextStyle);
                indexTextPaint.setStrokeWidth(prevStrokeW);

                // Removes the circular clip so the crosshair, ring and label below can extend past
                // the loupe edge.
                canvas.restore();

                // 绘制中心十字准星
                loupeCrossPaint.setColor(0xBBFF5722);
                loupeCrossPaint.setStrokeWidth(1.5f * density);
                float crossSize = 10f * density;
                canvas.drawLine(cx - crossSize, cy, cx + crossSize, cy, loupeCrossPaint);
                canvas.drawLine(cx, cy - crossSize, cx, cy + crossSize, loupeCrossPaint);

                // 绘制放大境浅灰色框
                canvas.drawCircle(cx, cy, loupeR, loupeRingPaint);

                // 绘制放大镜下面的坐标
                int scx = Math.max(0, Math.min(sampleX, bitmap.getWidth() - 1));
                int scy = Math.max(0, Math.min(sampleY, bitmap.getHeight() - 1));
                int sColor = bitmap.getPixel(scx, scy);
                // Formats the colour as "#RRGGBB" with alpha dropped. The same format is used for
                // committed colour steps and the activity's hex text.
                String hex = String.format("#%02X%02X%02X", Color.red(sColor), Color.green(sColor), Color.blue(sColor));
                String pLabel = sampleX + "," + sampleY + " " + hex;

                // The label sits 18dp below the loupe. Its background box is shifted sideways to
                // stay within the view width, and if the box would pass the bottom edge, the label
                // moves to just above the loupe.
                float labelTextSize = 9f * density;
                sizeTextPaint.setTextSize(labelTextSize);
                Paint.FontMetrics fm = sizeTextPaint.getFontMetrics();
                float labelW = sizeTextPaint.measureText(pLabel);
                float padX = 6f * density;
                float padY = 3f * density;
                float loupeBottom = cy + loupeR;
                float labelY = loupeBottom + 18f * density;
                float labelLeft = cx - labelW / 2f;
                float labelRight = cx + labelW / 2f;
                float bgLeft = labelLeft - padX;
                float bgTop = labelY + fm.top - padY;
                float bgRight = labelRight + padX;
                float bgBottom = labelY + fm.bottom + padY;
                if (bgLeft < 0) { float shift = -bgLeft; labelLeft += shift; labelRight += shift; bgLeft = 0; bgRight += shift; }
                if (bgRight > getWidth()) { float shift = bgRight - getWidth(); labelLeft -= shift; labelRight -= shift; bgRight = getWidth(); bgLeft -= shift; }
                if (bgBottom > getHeight()) { labelY = cy - loupeR - 4f * density; bgTop = labelY + fm.top - padY; bgBottom = labelY + fm.bottom + padY; }
                labelBackgroundPaint.setColor(0xDD1A1A2E);
                canvas.drawRoundRect(bgLeft, bgTop, bgRight, bgBottom, 4f * density, 4f * density, labelBackgroundPaint);
                // The label text is drawn in the sampled colour itself, then the paint is set back
                // to white for drawRectangle's size label.
                sizeTextPaint.setColor(Color.parseColor(hex));
                canvas.drawText(pLabel, labelLeft, labelY, sizeTextPaint);
                sizeTextPaint.setColor(Color.WHITE);
            }
        }

        // 已确认的操作（当前不在绘制中时）
        if (!isMultiPointMode && !drawingGesture) {
            for (ActionStep action : actionList) {
                drawAction(canvas, action);
            }

            // 选区控制点
            if (mode == 2) {
                ActionStep regionAction = findRegionAction();
                if (regionAction != null) {
                    float density = getResources().getDisplayMetrics().density;
                    // Handles are drawn 2.5dp wide, but the hit radius is 22dp. They appear only
                    // when the on-screen rectangle is at least 44dp in both directions, the same
                    // limit at which ACTION_DOWN stops offering individual handles.
                    float hr = 2.5f * density;
                    float hitMin = 22 * density;

                    int rx1 = regionAction.x1, ry1 = regionAction.y1;
                    int rx2 = regionAction.x2, ry2 = regionAction.y2;
                    int cxImg = (rx1 + rx2) / 2, cyImg = (ry1 + ry2) / 2;

                    // Order is top-left, top-middle, top-right, left-middle, right-middle,
                    // bottom-left, bottom-middle, bottom-right. So handles[0] and handles[7] are
                    // opposite corners.
                    float[][] handles = {
                            imageToScreen(rx1, ry1),
                            imageToScreen(cxImg, ry1),
                            imageToScreen(rx2, ry1),
                            imageToScreen(rx1, cyImg),
                            imageToScreen(rx2, cyImg),
                            imageToScreen(rx1, ry2),
                            imageToScreen(cxImg, ry2),
                            imageToScreen(rx2, ry2)
                    };

                    float sw = handles[7][0] - handles[0][0];
                    float sh = handles[7][1] - handles[0][1];
                    if (!(Math.min(sw, sh) < hitMin * 2)) {
                        // 选区足够大时才显示 8 个圆形控制点
                        for (float[] h : handles) {
                            canvas.drawCircle(h[0], h[1], hr, handleFillPaint);
                            canvas.drawCircle(h[0], h[1], hr, handleStrokePaint);
                        }
                    }
                }
            }
        }

        // 手势预览
        if (drawingGesture) {
            if (mode == 1) {
                // 滑动：预览箭头
                drawArrow(canvas, startX, startY, currentX, currentY);
            } else if (mode == 2) {
                // 选区：预览矩形
                drawRectangle(canvas, startX, startY, currentX, currentY);
            } else if ((mode == 0 || mode == 3 || mode == 4) && hasTouch) {
                // 点击/找色/多点找色：手势中显示白圆预览
                float[] screen = imageToScreen(touchImageX, touchImageY);
                canvas.drawCircle(screen[0], screen[1], 18, whiteFillPaint);
                canvas.drawCircle(screen[0], screen[1], 22, strokePaint);
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    /**
     * Fits the whole bitmap inside the view and centres it, and overwrites imageScale and the
     * offsets. For example, a 1080×2400 bitmap in a 1000×1800 view gives scales 0.926 and 0.75. It
     * picks 0.75, so offsetX is (1000 − 810)/2 = 95 and offsetY is 0. The matrix and the fields
     * must agree, or touches map to the wrong pixels.
     */
    public final void updateImageMatrix() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) return;

        int vw = getWidth(), vh = getHeight();
        // Before layout the view has zero size. Nothing is set yet, and onSizeChanged calls this
        // again once the size is known.
        if (vw == 0 || vh == 0) return;

        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float scaleX = vw / bw, scaleY = vh / bh;
        imageScale = Math.min(scaleX, scaleY);
        minScale = imageScale * 0.3f;

        imageOffsetX = (vw - bw * imageScale) / 2f;
        imageOffsetY = (vh - bh * imageScale) / 2f;

        imageMatrix.reset();
        imageMatrix.postScale(imageScale, imageScale);
        imageMatrix.postTranslate(imageOffsetX, imageOffsetY);
        setImageMatrix(imageMatrix);
    }

    /**
     * Squared distance, so callers compare it with a squared radius and avoid a square root.
     */
    public static float distanceSquared(float x, float y, float[] pt) {
        float dx = x - pt[0], dy = y - pt[1];
        return dx * dx + dy * dy;
    }

    /**
     * When min exceeds max, the result is min. For example, clampInt(5, 10, 3) returns 10.
     */
    public static int clampInt(int val, int min, int max) {
        return Math.max(min, Math.min(val, max));
    }

    /**
     * Floors rather than truncating, so a point just left of or above the bitmap becomes -1 and is
     * rejected; a cast would round it up to pixel 0. Returns null outside the bitmap or with no
     * bitmap. The upper test lets an index equal to the width or height through.
     */
    public final int[] screenToImage(float screenX, float screenY) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) return null;
        float invScale = 1f / imageScale;
        int ix = (int) Math.floor((screenX - imageOffsetX) * invScale);
        int iy = (int) Math.floor((screenY - imageOffsetY) * invScale);
        if (ix < 0 || iy < 0 || ix > bitmap.getWidth() || iy > bitmap.getHeight()) return null;
        return new int[]{ix, iy};
    }

    /**
     * Snaps points outside the bitmap to the nearest edge pixel. It returns null only when there
     * is no bitmap, so taps and colour picks near the border still resolve.
     */
    public final int[] screenToImageClamped(float screenX, float screenY) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) return null;
        float invScale = 1f / imageScale;
        int ix = (int) Math.floor((screenX - imageOffsetX) * invScale);
        int iy = (int) Math.floor((screenY - imageOffsetY) * invScale);
        ix = Math.max(0, Math.min(ix, bitmap.getWidth() - 1));
        iy = Math.max(0, Math.min(iy, bitmap.getHeight() - 1));
        return new int[]{ix, iy};
    }

    /**
     * No bounds check and no bitmap check. Drag offsets use it so the finger's travel stays
     * accurate after it leaves the image.
     */
    public final int[] screenToImageUnclamped(float screenX, float screenY) {
        float invScale = 1f / imageScale;
        int ix = (int) Math.floor((screenX - imageOffsetX) * invScale);
        int iy = (int) Math.floor((screenY - imageOffsetY) * invScale);
        return new int[]{ix, iy};
    }

    /**
     * Maps to the centre of the pixel, not its corner. With scale 2 and offset 10, pixel 3 maps to
     * 17, and screenToImage maps 17 back to 3.
     */
    public final float[] imageToScreen(int imgX, int imgY) {
        return new float[]{
                imageOffsetX + (imgX + 0.5f) * imageScale,
                imageOffsetY + (imgY + 0.5f) * imageScale
        };
    }

    // === 绘制 ===

    public final ActionStep findRegionAction() {
        for (ActionStep a : actions) {
            if (a.type == 2) return a;
        }
        return null;
    }

    /**
     * Converts the step's bitmap coordinates to screen positions at draw time, so marks follow any
     * change in scale or offset. Unknown types draw nothing.
     */
    public final void drawAction(Canvas canvas, ActionStep action) {
        switch (action.type) {
            case 0: {
                // 点击
                float[] screen = imageToScreen(action.x1, action.y1);
                canvas.drawCircle(screen[0], screen[1], 18, whiteFillPaint);
                canvas.drawCircle(screen[0], screen[1], 22, strokePaint);
                break;
            }
            case 1: {
                // 滑动
                float[] st = imageToScreen(action.x1, action.y1);
                float[] et = imageToScreen(action.x2, action.y2);
                drawArrow(canvas, st[0], st[1], et[0], et[1]);
                break;
            }
            case 2: {
                // 选区
                float[] p1 = imageToScreen(action.x1, action.y1);
                float[] p2 = imageToScreen(action.x2, action.y2);
                drawRectangle(canvas, p1[0], p1[1], p2[0], p2[1]);
                break;
            }
            case 3: {
                // 找色
                float[] pos = imageToScreen(action.x1, action.y1);
                // colorCode must be a colour string Color.parseColor accepts. The mode-3 commit
                // stores it as "#RRGGBB".
                int color = Color.parseColor(action.colorCode);
                colorFillPaint.setColor(color);
                canvas.drawCircle(pos[0], pos[1], 24, circleOuterPaint);
                canvas.drawCircle(pos[0], pos[1], 22, whiteStrokePaint);
                canvas.drawCircle(pos[0], pos[1], 20, colorFillPaint);
                break;
            }
            case 4: {
                // 多点找色
                for (int i = 0; i < action.colorPoints.size(); i++) {
                    int[] pt = action.colorPoints.get(i);
                    // pointColors must have an entry for every point. A hex string that fails to parse
                    // draws the mark in magenta.
                    String hex = action.pointColors.get(i);
                    float[] pos = imageToScreen(pt[0], pt[1]);
                    int color = 0xFFFF00FF;
                    try { color = Color.parseColor(hex); } catch (Exception e) { }
                    pointFillPaint.setColor(color);
                    Paint stroke = (i == 0) ? firstPointPaint : pointStrokePaint;
                    canvas.drawCircle(pos[0], pos[1], 14, stroke);
                    canvas.drawCircle(pos[0], pos[1], 12, pointFillPaint);
                    int luma = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
                    indexTextPaint.setColor(luma > 150 ? Color.BLACK : Color.WHITE);
                    // The paint centres text horizontally. The 7-pixel drop moves the baseline so
                    // the number sits about in the middle of the 12-pixel circle.
                    canvas.drawText(String.valueOf(i + 1), pos[0], pos[1] + 7, indexTextPaint);
                }
                break;
            }
        }
    }

    /**
     * The shaft stops one head length short of the tip so it ends where the triangle starts. The
     * head's two back corners lie 0.4 radians either side of the reversed direction. A ringed dot
     * marks the start point.
     */
    public final void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2) {
        float density = getResources().getDisplayMetrics().density;
        float angle = (float) Math.atan2(y2 - y1, x2 - x1);
        float arrowLen = 16 * density;
        double arrowAngle = 0.4;
        float edge1X = x2 - arrowLen * (float) Math.cos(angle);
        float edge1Y = y2 - arrowLen * (float) Math.sin(angle);
        canvas.drawLine(x1, y1, edge1X, edge1Y, arrowLinePaint);
        Path path = new Path();
        path.moveTo(x2, y2);
        float headX = x2 - arrowLen * (float) Math.cos(angle - arrowAngle);
        float headY = y2 - arrowLen * (float) Math.sin(angle - arrowAngle);
        path.lineTo(headX, headY);
        headX = x2 - arrowLen * (float) Math.cos(angle + arrowAngle);
        headY = y2 - arrowLen * (float) Math.sin(angle + arrowAngle);
        path.lineTo(headX, headY);
        path.close();
        canvas.drawPath(path, arrowHeadPaint);
        canvas.drawCircle(x1, y1, 4 * density, whiteFillPaint);
        canvas.drawCircle(x1, y1, 5 * density, strokePaint);
    }

    /**
     * Corners are normalised so the rectangle can be dragged in any direction. The label shows
     * width × height in bitmap pixels and is omitted when either corner falls outside the bitmap.
     */
    public final void drawRectangle(Canvas canvas, float x1, float y1, float x2, float y2) {
        float left = Math.min(x1, x2), top = Math.min(y1, y2);
        float right = Math.max(x1, x2), bottom = Math.max(y1, y2);
        canvas.drawRect(left, top, right, bottom, rectFillPaint);
        canvas.drawRect(left, top, right, bottom, dashedRectPaint);

        int[] imgTL = screenToImage(left, top);
        int[] imgBR = screenToImage(right, bottom);
        if (imgTL != null && imgBR != null) {
            int w = Math.abs(imgBR[0] - imgTL[0]);
            int h = Math.abs(imgBR[1] - imgTL[1]);
            String text = w + " × " + h;
            float density = getResources().getDisplayMetrics().density;
            float textSize = 12 * density;
            float lp = 4 * density, tp = 2 * density;
            sizeTextPaint.setTextSize(textSize);
            Paint.FontMetrics fm = sizeTextPaint.getFontMetrics();
            float textW = sizeTextPaint.measureText(text);
            // The label is anchored 5dp above the rectangle's top-left corner, with its rounded
            // background sized from the font metrics.
            float labelY = top - 5 * density;
            canvas.drawRoundRect(left - lp, labelY + fm.top - tp, left + textW + lp, labelY + fm.bottom + tp,
                    6 * density, 6 * density, labelBackgroundPaint);
            canvas.drawText(text, left, labelY, sizeTextPaint);
        }
    }

    // === 触摸 ===

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // 先交给双指捏合检测器处理
        scaleDetector.onTouchEvent(event);

        // Gestures drawn with one finger are handled here. Every case returns true, so the view
        // keeps receiving the whole event stream.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a first finger starts a gesture. It resets the travel and multi-touch flags
                // and sets start and current points to the down position.
                if (event.getPointerCount() == 1) {
                    downX = event.getX();
                    downY = event.getY();
                    moved = false;
                    multiTouch = false;
                    startX = event.getX();
                    startY = event.getY();
                    currentX = event.getX();
                    currentY = event.getY();
                    dragHandle = DRAG_NONE;
                    // Hit test on the stored region. Corners are checked before edge midpoints,
                    // and the interior is checked last, so where targets overlap the first one in
                    // that order wins.
                    if (mode == 2) {
                        float tx = event.getX(), ty = event.getY();
                        ActionStep regionAction = findRegionAction();
                        if (regionAction != null) {
                            float hitMin = 22 * getResources().getDisplayMetrics().density;
                            float hr2 = hitMin * hitMin;

                            int rx1 = regionAction.x1, ry1 = regionAction.y1;
                            int rx2 = regionAction.x2, ry2 = regionAction.y2;
                            int cxImg = (rx1 + rx2) / 2, cyImg = (ry1 + ry2) / 2;

                            float[] tl = imageToScreen(rx1, ry1);
                            float[] tr = imageToScreen(rx2, ry1);
                            float[] bl = imageToScreen(rx1, ry2);
                            float[] br = imageToScreen(rx2, ry2);
                            float[] topMid = imageToScreen(cxImg, ry1);
                            float[] bottomMid = imageToScreen(cxImg, ry2);
                            float[] leftMid = imageToScreen(rx1, cyImg);
                            float[] rightMid = imageToScreen(rx2, cyImg);

                            float sw = br[0] - tl[0];
                            float sh = br[1] - tl[1];
                            // When the rectangle is under 44dp on either side, handles would
                            // overlap. So only a whole-rectangle move is offered, within hitMin
                            // plus half the longer side of the centre. For example, with hitMin
                            // 44, sw 60 and sh 30, the threshold is 74.
                            if (Math.min(sw, sh) < hitMin * 2) {
                                // 极小选区：只允许整体拖动
                                float cxScreen = (tl[0] + br[0]) / 2f;
                                float cyScreen = (tl[1] + br[1]) / 2f;
                                float threshold = hitMin + Math.max(sw, sh) / 2f;
                                if (distanceSquared(tx, ty, new float[]{cxScreen, cyScreen}) <= threshold * threshold) {
                                    dragHandle = DRAG_MOVE;
                                }
                            } else if (distanceSquared(tx, ty, tl) <= hr2) {
                                dragHandle = DRAG_TL;
                            } else if (distanceSquared(tx, ty, tr) <= hr2) {
                                dragHandle = DRAG_TR;
                            } else if (distanceSquared(tx, ty, bl) <= hr2) {
                                dragHandle = DRAG_BL;
                            } else if (distanceSquared(tx, ty, br) <= hr2) {
                                dragHandle = DRAG_BR;
                            } else if (distanceSquared(tx, ty, topMid) <= hr2) {
                                dragHandle = DRAG_TOP;
                            } else if (distanceSquared(tx, ty, bottomMid) <= hr2) {
                                dragHandle = DRAG_BOTTOM;
                            } else if (distanceSquared(tx, ty, leftMid) <= hr2) {
                                dragHandle = DRAG_LEFT;
                            } else if (distanceSquared(tx, ty, rightMid) <= hr2) {
                                dragHandle = DRAG_RIGHT;
                            } else if (tx > tl[0] && tx < br[0] && ty > tl[1] && ty < br[1]) {
                                dragHandle = DRAG_MOVE;
                            }
                        }

                        // 记录选区在手势开始时的状态
                        if (dragHandle != DRAG_NONE) {
                            regionAction = findRegionAction();
                            if (regionAction != null) {
                                int[] imgClamped = screenToImageUnclamped(event.getX(), event.getY());
                                dragOffsetX = imgClamped[0];
                                dragOffsetY = imgClamped[1];
                                rectLeft = regionAction.x1;
                                rectTop = regionAction.y1;
                                rectRight = regionAction.x2;
                                rectBottom = regionAction.y2;
                            } else {
                                dragHandle = DRAG_NONE;
                            }
                        }
                    }
                }
                // Stops a parent view from taking over the gesture, so drags and swipes reach this
                // view until release.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            // A second finger cancels any preview or region drag. multiTouch then makes the final
            // release commit nothing.
            case MotionEvent.ACTION_POINTER_DOWN:
                // 第二根手指按下：取消当前拖拽并标记为多点触控
                multiTouch = true;
                drawingGesture = false;
                moved = false;
                dragHandle = DRAG_NONE;
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                multiTouch = true;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Moves with several fingers are left to the scale detector and change no drawing
                // state.
                if (event.getPointerCount() > 1) {
                    return true;
                }
                if (dragHandle != DRAG_NONE) {
                    // 选区拖动模式
                    float tx = event.getX(), ty = event.getY();
                    ActionStep regionAction = findRegionAction();
                    Bitmap bitmap = getBitmap();
                    if (regionAction != null && bitmap != null) {
                        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
                        int[] img = screenToImageUnclamped(tx, ty);
                        int nx, ny, nx2, ny2;

                        // Moves the rectangle by the finger's total travel in bitmap pixels and
                        // keeps it whole inside the bitmap. For example, with width 1080, a
                        // 200-wide rect at 800 dragged 100 right is clamped to 880.
                        if (dragHandle == DRAG_MOVE) {
                            int w = rectRight - rectLeft, h = rectBottom - rectTop;
                            nx = img[0] - dragOffsetX + rectLeft;
                            ny = img[1] - dragOffsetY + rectTop;
                            nx = clampInt(nx, 0, bw - w);
                            ny = clampInt(ny, 0, bh - h);
                            nx2 = nx + w;
                            ny2 = ny + h;
                        } else {
                            nx = rectLeft; ny = rectTop; nx2 = rectRight; ny2 = rectBottom;
                            // Each dragged edge stays at least 6 pixels from the opposite edge
                            // from the snapshot and within 0 to the bitmap size. For example,
                            // DRAG_RIGHT with rectLeft 100 keeps nx2 between 106 and the width.
                            final int MIN = 6;
                            switch (dragHandle) {
                                case DRAG_TL: nx = clampInt(img[0], 0, nx2 - MIN); ny = clampInt(img[1], 0, ny2 - MIN); break;
                                case DRAG_TR: nx2 = clampInt(img[0], nx + MIN, bw); ny = clampInt(img[1], 0, ny2 - MIN); break;
                                case DRAG_BL: nx = clampInt(img[0], 0, nx2 - MIN); ny2 = clampInt(img[1], ny + MIN, bh); break;
                                case DRAG_BR: nx2 = clampInt(img[0], nx + MIN, bw); ny2 = clampInt(img[1], ny + MIN, bh); break;
                                case DRAG_TOP: ny = clampInt(img[1], 0, ny2 - MIN); break;
                                case DRAG_BOTTOM: ny2 = clampInt(img[1], ny + MIN, bh); break;
                                case DRAG_LEFT: nx = clampInt(img[0], 0, nx2 - MIN); break;
                                case DRAG_RIGHT: nx2 = clampInt(img[0], nx + MIN, bw); break;
                            }
                        }

                        // Writes straight into the stored step, so the drawing updates live. The
                        // listener is not called until release.
                        regionAction.x1 = nx; regionAction.y1 = ny;
                        regionAction.x2 = nx2; regionAction.y2 = ny2;
                        regionAction.label = "区域 " + (nx2 - nx) + "×" + (ny2 - ny) + " @(" + nx + "," + ny + ")";
                        invalidate();
                    }
                    return true;
                }
                // 滑动/选区：记录终点并标记拖拽状态，绘制预览
                float mx = event.getX(), my = event.getY();
                // 20 screen pixels of travel separates a deliberate drag from a jittery tap.
                float ddx = mx - downX, ddy = my - downY;
                float ddist = (float) Math.sqrt(ddx * ddx + ddy * ddy);
                if (ddist > 20) moved = true;
                // Swipe and region previews start only after that threshold. The preview end point
                // is pulled back onto the bitmap's screen rectangle. For example, a finger 30
                // bitmap pixels left of the image is drawn at the left edge.
                if (mode == 1 || mode == 2) {
                    if (moved) {
                        // 将屏幕坐标约束在图像边界内
                        Bitmap bitmap = getBitmap();
                        float constrainedX = mx, constrainedY = my;
                        if (bitmap != null) {
                            float invScale = 1f / imageScale;
                            float imgX = (mx - imageOffsetX) * invScale;
                            float imgY = (my - imageOffsetY) * invScale;
                            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
                            if (imgX < 0 || imgX > bw || imgY < 0 || imgY > bh) {
                                imgX = Math.max(0, Math.min(imgX, bw));
                                imgY = Math.max(0, Math.min(imgY, bh));
                                constrainedX = imageOffsetX + imgX * imageScale;
                                constrainedY = imageOffsetY + imgY * imageScale;
                            }
                        }
                        currentX = constrainedX;
                        currentY = constrainedY;
                        drawingGesture = true;
                    }
                } else {
                    // 点击/找色/多点找色模式：手势中显示预览圆
                    currentX = mx;
                    currentY = my;
                    drawingGesture = true;
                }
                // Samples the raw finger position, not the constrained one, so the loupe and
                // crosshair follow the finger.
                updateSamplePoint(mx, my);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that had a second finger commits nothing. ACTION_UP and the next
                // ACTION_DOWN clear multiTouch.
                if (multiTouch) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        multiTouch = false;
                    }
                    drawingGesture = false;
                    moved = false;
                    dragHandle = DRAG_NONE;
                    hasTouch = false;
                    loupeVisible = false;
                    invalidate();
                    return true;
                }
                // Ends a region edit. Relabels the step and asks the host activity to rebuild its
                // list, which needs the listener to be a ScreenshotAnalyzerActivity, since the
                // cast fails for any other class.
                if (dragHandle != DRAG_NONE) {
                    // 选区拖动结束，通知主界面
                    dragHandle = DRAG_NONE;
                    ActionStep regionAction = findRegionAction();
                    if (regionAction != null) {
                        regionAction.label = "区域 " + (regionAction.x2 - regionAction.x1) + "×" + (regionAction.y2 - regionAction.y1)
                                + " @(" + regionAction.x1 + "," + regionAction.y1 + ")";
                        if (actionListener != null) {
                            ScreenshotAnalyzerActivity activity = (ScreenshotAnalyzerActivity) actionListener;
                            activity.rebuildActionList();
                        }
                    }
                    invalidate();
                    return true;
                }
                float fdx = event.getX() - downX, fdy = event.getY() - downY;
                Math.sqrt(fdx * fdx + fdy * fdy);
                // Samples at the release point so the crosshair and the activity text show the
                // final position.
                updateSamplePoint(event.getX(), event.getY());
                // A cancelled gesture commits nothing, like one with a second finger.
                if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // 抑制对应事件
                    drawingGesture = false;
                    moved = false;
                    hasTouch = false;
                    loupeVisible = false;
                    invalidate();
                    return true;
                }
                // Uses currentX/currentY, which hold the last move position or, with no move, the
                // down position.
                if (mode == 0) {
                    int[] imagePoint = screenToImageClamped(currentX, currentY);
                    if (imagePoint != null) {
                        actions.clear();
                        ActionStep tapAction = new ActionStep(0);
                        tapAction.x1 = imagePoint[0];
                        tapAction.y1 = imagePoint[1];
                        tapAction.label = "click(" + imagePoint[0] + ", " + imagePoint[1] + ")";
                        actions.add(tapAction);
                        if (actionListener != null) {
                            actionListener.onActionCompleted(tapAction);
                        }
                    }
                } else if (mode == 3) {
                    int[] imgCoord = screenToImageClamped(currentX, currentY);
                    if (imgCoord != null && getBitmap() != null) {
                        int pixel = getBitmap().getPixel(imgCoord[0], imgCoord[1]);
                        String hex = String.format("#%02X%02X%02X",
                                Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                        actions.clear();
                        ActionStep findColorAction = new ActionStep(3);
                        findColorAction.x1 = imgCoord[0];
                        findColorAction.y1 = imgCoord[1];
                        findColorAction.colorCode = hex;
                        findColorAction.label = "findColor('" + hex + "', 16)";
                        actions.add(findColorAction);
                        if (actionListener != null) {
                            actionListener.onActionCompleted(findColorAction);
                        }
                    }
                } else if (mode == 4) {
                    int[] coord = screenToImageClamped(currentX, currentY);
                    if (coord != null && getBitmap() != null) {
                        int pixel = getBitmap().getPixel(coord[0], coord[1]);
                        String hex = String.format("#%02X%02X%02X",
                                Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                        points.add(new int[]{coord[0], coord[1]});
                        colors.add(hex);
                        actions.clear();
                        ActionStep multiAction = new ActionStep(4);
                        multiAction.colorPoints = new ArrayList<>(points);
                        multiAction.pointColors = new ArrayList<>(colors);
                        multiAction.label = points.size() == 1
                                ? "多点找色 (基点)"
                                : "多点找色 (" + points.size() + "点)";
                        actions.add(multiAction);
                        if (actionListener != null) {
                            actionListener.onActionCompleted(multiAction);
                        }
                    }
                } else if (mode == 1 && moved) {
                    int[] startImage = screenToImageClamped(startX, startY);
                    int[] endImage = screenToImageClamped(currentX, currentY);
                    if (startImage != null && endImage != null) {
                        actions.clear();
                        ActionStep swipeAction = new ActionStep(1);
                        swipeAction.x1 = startImage[0];
                        swipeAction.y1 = startImage[1];
                        swipeAction.x2 = endImage[0];
                        swipeAction.y2 = endImage[1];
                        swipeAction.label = "swipe(" + swipeAction.x1 + ", " + swipeAction.y1 + ", " + swipeAction.x2 + ", " + swipeAction.y2 + ", 300)";
                        actions.add(swipeAction);
                        if (actionListener != null) {
                            actionListener.onActionCompleted(swipeAction);
                        }
                    }
                } else if (mode == 2 && moved) {
                    int[] topLeft = screenToImageClamped(startX, startY);
                    int[] bottomRight = screenToImage(currentX, currentY);
                    if (bottomRight == null) bottomRight = screenToImageClamped(currentX, currentY);
                    if (topLeft != null && bottomRight != null) {
                        int left = Math.min(topLeft[0], bottomRight[0]);
                        int top = Math.min(topLeft[1], bottomRight[1]);
                        int right = Math.max(topLeft[0], bottomRight[0]);
                        int bottom = Math.max(topLeft[1], bottomRight[1]);
                        if (right - left > 5 && bottom - top > 5) {
                            actions.clear();
                            ActionStep regionAction = new ActionStep(2);
                            regionAction.x1 = left;
                            regionAction.y1 = top;
                            regionAction.x2 = right;
                            regionAction.y2 = bottom;
                            regionAction.label = "区域 " + (right - left) + "×" + (bottom - top)
                                    + " @(" + left + "," + top + ")";
                            actions.add(regionAction);
                            if (actionListener != null) {
                                actionListener.onActionCompleted(regionAction);
                            }
                        }
                    }
                }
                // Clears preview and loupe state after every single-finger release, whether or not
                // a step was committed.
                drawingGesture = false;
                moved = false;
                hasTouch = false;
                loupeVisible = false;
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * In swipe and region modes a finger off the image hides the loupe. Other modes clamp to the
     * edge pixel so the loupe keeps showing the border. With a listener set, it writes the pixel's
     * coordinates and colour into the activity's coordText and hexText. This needs the listener to
     * be a ScreenshotAnalyzerActivity.
     */
    public final void updateSamplePoint(float screenX, float screenY) {
        // 滑动/选区：超出图像时不采样；其他模式吸附到图像边界
        int[] img = (mode == 1 || mode == 2) ? screenToImage(screenX, screenY) : screenToImageClamped(screenX, screenY);
        if (img != null) {
            touchImageX = img[0];
            touchImageY = img[1];
            hasTouch = true;
            loupeVisible = true;
            touchX = screenX;
            touchY = screenY;
            sampleX = touchImageX;
            sampleY = touchImageY;
            if (actionListener != null && getBitmap() != null) {
                Bitmap bitmap = getBitmap();
                // screenToImage can return an index equal to the width or height. This check keeps
                // getPixel inside the bitmap, so that column or row updates the loupe but not the
                // activity text.
                if (touchImageX >= 0 && touchImageX < bitmap.getWidth()
                        && touchImageY >= 0 && touchImageY < bitmap.getHeight()) {
                    int pixel = bitmap.getPixel(touchImageX, touchImageY);
                    String hex = String.format("#%02X%02X%02X",
                            Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                    ScreenshotAnalyzerActivity activity = (ScreenshotAnalyzerActivity) actionListener;
                    activity.coordText.setText("坐标:(" + touchImageX + "," + touchImageY + ")");
                    activity.hexText.setText(hex);
                    if (activity.coordText.getVisibility() != View.VISIBLE)
                        activity.coordText.setVisibility(View.VISIBLE);
                    if (activity.hexText.getVisibility() != View.VISIBLE)
                        activity.hexText.setVisibility(View.VISIBLE);
                    try {
                        activity.hexText.setTextColor(Color.parseColor(hex));
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            hasTouch = false;
            loupeVisible = false;
        }
        invalidate();
    }

    /**
     * Resets every mark, including the multi-point accumulation, so the next mode-4 tap starts
     * again at point one. The current mode is left unchanged.
     */
    public final void clearMarks() {
        actions.clear();
        points.clear();
        colors.clear();
        dragHandle = DRAG_NONE;
        invalidate();
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and their edits affect what
     * onDraw shows.
     */
    public List<ActionStep> getActions() {
        return actions;
    }
}
