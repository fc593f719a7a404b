/*
 * Pinch-zoom listener shared by three views, chosen by kind: a CodeEditorView, a CropView and a
 * ScreenshotCanvasView. For the two image views, each scale event changes the scale and offsets
 * directly while keeping the content under the fingers fixed. For the editor, onScaleBegin resets
 * the preview and anchor fields. onScale then computes a clamped target size, applies only a
 * scaled preview and records the line and character under the focus. onScaleEnd commits the size
 * with setTextSize, saves it and schedules follow-up resets. These three calls must run in that
 * order for the shared editor fields to stay consistent.
 */
package com.bratedex.app;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.text.Layout;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class ScaleGestureHandler extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final int kind;  // 0 = CodeEditorView, 1 = CropView, 2 = ScreenshotCanvasView
    public final android.view.View view;

    public ScaleGestureHandler(android.view.View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final boolean onScale(android.view.ScaleGestureDetector detector) {
        View v = view;
        // Any kind other than 0 or 1 is treated as the screenshot canvas here.
        if (kind != 0 && kind != 1) {
            float scaleFactor = detector.getScaleFactor();
            ScreenshotCanvasView canvas = (ScreenshotCanvasView) v;
            // appliedFactor stays 1 when the step would leave the range, so zooming stops but the
            // pan below still moves the image.
            float appliedFactor = 1.0f;
            float nextScale = canvas.imageScale * scaleFactor;
            // Scale only while the result stays between the minimum scale and 12x
            if (!(nextScale < canvas.minScale) && !(nextScale > 12.0f)) {
                appliedFactor = scaleFactor;
            }
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // `lastFocusX`/`lastFocusY` hold the previous focus (set in onScaleBegin and below), so this
            // is the finger movement since the last event.
            float panX = focusX - canvas.lastFocusX;
            float panY = focusY - canvas.lastFocusY;
            canvas.imageScale *= appliedFactor;
            // Zooms about the focus after adding the pan. With offset 100, pan 0, focus 300 and
            // factor 2, the new offset is 300 - (300 - 100) * 2 = -100, so the content that was at
            // x 300 stays at 300.
            canvas.imageOffsetX = focusX - (focusX - canvas.imageOffsetX - panX) * appliedFactor;
            canvas.imageOffsetY = focusY - (focusY - canvas.imageOffsetY - panY) * appliedFactor;
            // The matrix is rebuilt from scratch each time, scale first and then translate, so it
            // always equals the stored scale and offsets.
            Matrix matrix = canvas.imageMatrix;
            matrix.reset();
            float currentScale = canvas.imageScale;
            matrix.postScale(currentScale, currentScale);
            matrix.postTranslate(canvas.imageOffsetX, canvas.imageOffsetY);
            canvas.setImageMatrix(matrix);
            canvas.lastFocusX = focusX;
            canvas.lastFocusY = focusY;
            return true;
        }
        if (kind == 1) {
            float scaleFactor = detector.getScaleFactor();
            CropView crop = (CropView) v;
            float nextScale = crop.scale * scaleFactor;
            // Scale only while the result stays between the minimum scale and 8x
            if (!(nextScale < crop.minScale) && !(nextScale > 8.0f)) {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // Same focus-preserving formula without a pan term: offset 0, focus 200 and factor
                // 1.5 give an offset of -100.
                crop.offsetX = focusX - (focusX - crop.offsetX) * scaleFactor;
                crop.offsetY = focusY - (focusY - crop.offsetY) * scaleFactor;
                crop.scale = nextScale;
                crop.applyMatrix();
                return true;
            }
            // Unlike the canvas, an out-of-range step is rejected outright. Returning false makes
            // ScaleGestureDetector measure the next factor from the last accepted event.
            return false;
        }
        CodeEditorView editor = (CodeEditorView) v;
        float rawFx = detector.getFocusX();
        float rawFy = detector.getFocusY();
        final float gestureSmoothing = 0.4f;
        // The focus is smoothed, moving 40% toward the raw focus on each event; a stored 100 and a
        // raw 200 give 140.
        editor.scaleFocusX = gestureSmoothing * rawFx + (1.0f - gestureSmoothing) * editor.scaleFocusX;
        editor.scaleFocusY = gestureSmoothing * rawFy + (1.0f - gestureSmoothing) * editor.scaleFocusY;
        // scaleFactor accumulates over the whole gesture and multiplies the size captured in
        // onScaleBegin, so the target is always the start size times the total pinch so far.
        editor.scaleFactor *= detector.getScaleFactor();
        float rawSize = editor.scaleStartTextSize * editor.scaleFactor;
        float minSp = 6f;
        float maxSp = 40f;
        float minPx = minSp * editor.getResources().getDisplayMetrics().scaledDensity;
        float maxPx = maxSp * editor.getResources().getDisplayMetrics().scaledDensity;
        // The size is clamped to 6–40 sp, converted to pixels. At scaledDensity 3, a start of 48
        // px pinched by 3 gives 144 px, which is clamped to 120 px.
        float smoothedSize = Math.max(minPx, Math.min(maxPx, rawSize));
        android.text.Layout layout = editor.getLayout();
        if (layout != null && layout.getLineCount() > 0) {
            // Screen focus is turned into content coordinates by adding the scroll and removing
            // the top padding.
            float contentFy = editor.scaleFocusY + editor.getScrollY() - (float) editor.getPaddingTop();
            int anchorLine = layout.getLineForVertical((int) contentFy);
            if (anchorLine < 0) {
                anchorLine = 0;
            }
            if (anchorLine >= layout.getLineCount()) {
                anchorLine = layout.getLineCount() - 1;
            }
            float lt = layout.getLineTop(anchorLine);
            float lb = layout.getLineBottom(anchorLine);
            // Gives the focus's position inside the anchor line, from 0 at its top to 1 at its
            // bottom; a line of zero height uses 0.5.
            float anchorOffset = lb > lt
                    ? Math.max(0f, Math.min(1f, (contentFy - lt) / (lb - lt)))
                    : 0.5f;
            // The anchor fields are rewritten on every event, so at the end of the gesture they
            // describe the latest focus.
            editor.anchorLine = anchorLine;
            editor.anchorLineFraction = anchorOffset;
            editor.anchorBaselineOffset = contentFy - layout.getLineBaseline(anchorLine);
            editor.anchorFocusY = editor.scaleFocusY;
            editor.anchorFocusX = editor.scaleFocusX;
            editor.anchorRawFocusX = rawFx;
            float contentFx = editor.scaleFocusX + editor.getScrollX() - (float) editor.getTotalPaddingLeft();
            int lineStart = layout.getLineStart(anchorLine);
            int lineEnd = layout.getLineEnd(anchorLine);
            int rawOffset = layout.getOffsetForHorizontal(anchorLine, Math.max(0f, contentFx));
            // An offset at or past the line end is pulled back to the line's last character,
            // unless the line is empty.
            if (rawOffset >= lineEnd && lineEnd > lineStart) {
                rawOffset = lineEnd - 1;
            }
            editor.anchorCharOffset = rawOffset;
            editor.hasAnchor = true;
        }
        // textScale is the target size in sp; onScaleEnd hands it to setTextSize.
        float textScale = smoothedSize / editor.getResources().getDisplayMetrics().scaledDensity;
        float baseTextSize = editor.getTextSize();
        if (baseTextSize > 0) {
            // During the pinch only a visual preview is applied, and the real text size keeps its
            // start value, which is the base for this ratio.
            float pendingScale = smoothedSize / baseTextSize;
            float xScaleToApply = pendingScale;
            float yScaleToApply = pendingScale;
            android.text.Layout previewLayout = editor.getLayout();
            if (previewLayout != null && previewLayout.getLineCount() != 0) {
                int anchorLine = Math.min(editor.anchorLine, previewLayout.getLineCount() - 1);
                if (anchorLine >= previewLayout.getLineCount() - 1 && anchorLine > 0) {
                    anchorLine--;
                }
                float lineHeight = previewLayout.getLineBottom(anchorLine) - previewLayout.getLineTop(anchorLine);
                float extraSpacing = editor.getLineSpacingExtra();
                float textHeight = lineHeight - extraSpacing;
                if (lineHeight > 0 && textHeight > 0) {
                    // Vertical scaling covers only the text part of a line, not the fixed extra
                    // spacing. A 30 px line with 6 px of extra spacing and pendingScale 2 needs 24
                    // * 2 + 6 = 54 px, so yScale is 1.8 while xScale stays 2.
                    float requiredHeight = textHeight * pendingScale + extraSpacing;
                    yScaleToApply = requiredHeight / lineHeight;
                }
            }
            CodeEditorView.applyPreviewScale(editor, xScaleToApply, yScaleToApply, editor.scaleFocusX, editor.scaleFocusY);
            // onScaleEnd commits pendingTextSizeSp only when previewApplied is set, and this
            // method does not set that flag itself.
            editor.pendingTextSizeSp = textScale;
            editor.previewActive = true;
            editor.invalidate();
        }
        return true;
    }

    @Override
    public final boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
        View v = view;
        // The canvas only needs a starting focus, so the first onScale pan is measured from it.
        if (kind == 2) {
            ScreenshotCanvasView csv = (ScreenshotCanvasView) v;
            csv.lastFocusX = detector.getFocusX();
            csv.lastFocusY = detector.getFocusY();
            return true;
        }
        // CropView uses the default begin behaviour, which accepts the gesture.
        if (kind != 0) return super.onScaleBegin(detector);
        CodeEditorView editor = (CodeEditorView) v;
        // Every preview and anchor field is reset so nothing from an earlier gesture carries over.
        // scaleStartTextSize becomes the base that every onScale size multiplies.
        editor.previewApplied = false;
        editor.previewScaleX = 1.0f;
        editor.previewScaleY = 1.0f;
        editor.pendingTextSizeSp = 0f;
        editor.anchorCharOffset = -1;
        editor.previewActive = false;
        editor.hasAnchor = false;
        editor.scaling = true;
        editor.scaleFactor = 1.0f;
        editor.pendingScaleBegin = true;
        editor.scaleFocusX = detector.getFocusX();
        editor.scaleFocusY = detector.getFocusY();
        editor.scaleStartTextSize = editor.getTextSize();
        editor.scaleStartScrollX = editor.getScrollX();
        editor.scaleStartFocusX = detector.getFocusX();
        return true;
    }

    @Override
    public final void onScaleEnd(android.view.ScaleGestureDetector detector) {
        View v = view;
        if (kind == 2) { return; }
        if (kind != 0) { super.onScaleEnd(detector); return; }
        CodeEditorView editor = (CodeEditorView) v;
        // The size is committed only when a preview was applied, and the preview transform is
        // cleared before setTextSize.
        if (editor.previewApplied) {
            editor.previewApplied = false;
            editor.previewScaleX = 1.0f;
            editor.previewScaleY = 1.0f;
            editor.previewTranslateX = 0f;
            editor.previewTranslateY = 0f;
            float pendingTextSize = editor.pendingTextSizeSp;
            editor.pendingTextSizeSp = 0f;
            if (pendingTextSize > 0) {
                // The flag is set before setTextSize so the relayout that setTextSize requests can
                // already see it.
                if (editor.hasAnchor) {
                    editor.restoreAnchorOnLayout = true;
                }
                editor.setTextSize(pendingTextSize);
            }
        }
        float scaledDensity = editor.getResources().getDisplayMetrics().scaledDensity;
        float finalSize = editor.getTextSize();
        // textSizeSp is recomputed from the actual size and clamped to 6–40 sp, even when no
        // preview was applied, and is then saved under editor_text_size.
        editor.textSizeSp = Math.max(6f, Math.min(40f, finalSize / scaledDensity));
        editor.scaleFactor = 1.0f;
        // Persist editor text size
        android.content.SharedPreferences prefs = editor.getContext()
                .getSharedPreferences("bratedex_settings", android.content.Context.MODE_PRIVATE);
        prefs.edit().putFloat("editor_text_size", editor.textSizeSp).apply();
        editor.pendingScaleEnd = true;
        if (editor.restoreAnchorOnLayout) {
            editor.requestLayout();
        }
        // Follow-up passes after the gesture has ended
        editor.postDelayed(new EditorFlagReset(this, 0), 50);
        editor.postDelayed(new EditorFlagReset(this, 1), 200);
    }

}
