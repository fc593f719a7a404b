/*
 * An EditText for code that handles keys, touch, layout and drawing. Completion gets the first
 * look at each key; Enter and Tab are handled next and the rest go to the text view. On touch, the
 * scale detector sees each event first, and flags set during a zoom make onTouchEvent cancel the
 * text view's touch, show the size hint and swallow moves; after the size change, onLayout scrolls
 * back to the saved anchor. The OverScroller fling and the scrollbar and bubble overlays are drawn
 * on top of the text, outside any preview scaling. onSelectionChanged keeps a just-collapsed range
 * with a time so EditorInputConnection can still delete it.
 */
package com.bratedex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.OverScroller;

import completion.EditorKeyHandler;

/**
 * The code editor (et_code): an EditText with auto-indent on Enter, indented inserts, pinch-zoom of
 * the font size (saved as bratedex_settings/editor_text_size and read back here), a fling, a thin
 * fading scrollbar, and an input connection that routes Enter and range deletes
 * (EditorInputConnection).
 */
public class CodeEditorView extends EditText {
    /** Spaces per indent level, as in the formatter. */
    public static final String INDENT = "    ";

    /**
     * Asked first in onKeyDown; when it returns true, the Enter, Tab and default key handling are
     * all skipped.
     */
    public EditorKeyHandler keyListener;
    public EditorScrollListener scrollListener;
    public EditorTapListener tapListener;
    public boolean suppressBringIntoView = false;

    // Input connection state (EditorInputConnection)
    public int pendingDeleteStart = -1;
    public int pendingDeleteEnd = -1;
    public long pendingDeleteTime = 0L;
    public long lastDeleteTime = 0L;
    public boolean deleteKeyConsumed = false;
    /**
     * The previous selection, stored as min and max; -1 until the first selection change.
     */
    public int lastSelStart = -1;
    public int lastSelEnd = -1;

    // Fling (androidx.activity.RepeatingTask kind 12 runs the frames)
    public final OverScroller flingScroller;
    /**
     * Set by fling(); an ACTION_DOWN stops the scroller and clears it, so a touch ends a running
     * fling at once.
     */
    public boolean flinging = false;
    /**
     * Obtained on the first tracked event and recycled on UP or CANCEL, so each gesture starts
     * with fresh velocity data.
     */
    public VelocityTracker velocityTracker;
    public float downX;
    public float downY;
    public long downTime;
    /**
     * These three come from ViewConfiguration and are already scaled to the screen density.
     */
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;

    // Scrollbar: 0 idle, 1 touched, 2 flinging
    public int scrollState = 0;
    /**
     * 0 hides the thumb; showScrollbar raises it to 1, and it is clamped to 0..1 when drawn.
     */
    public float scrollbarAlpha = 0f;
    public ValueAnimator scrollbarAnimator;
    public final Paint scrollbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final CodeEditorRunnable scrollbarFade = new CodeEditorRunnable(this, 1);

    // Zoom hint and limit message drawn in the top-right corner
    public String hintText;
    public String errorText;
    public final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Pinch-zoom (ScaleGestureHandler kind 0)
    public final ScaleGestureDetector scaleDetector;
    public float scaleFocusX;
    public float scaleFocusY;
    public float scaleFactor = 1.0f;
    public float scaleStartTextSize;
    public int scaleStartScrollX;
    public float scaleStartFocusX;
    /**
     * The anchor fields describe the text under the fingers before the size change; onLayout uses
     * them only while hasAnchor and restoreAnchorOnLayout are both true.
     */
    public int anchorLine;
    public float anchorLineFraction;
    public float anchorBaselineOffset;
    public float anchorFocusX;
    public float anchorFocusY;
    public float anchorRawFocusX;
    public int anchorCharOffset = -1;
    public boolean hasAnchor = false;
    /**
     * The size the pinch is heading for, in sp; 0 means none, and onTouchEvent only shows a hint
     * when it is above 0.
     */
    public float pendingTextSizeSp = 0f;
    public boolean previewActive = false;
    public boolean previewApplied = false;
    /**
     * Used by onDraw only while previewApplied is true.
     */
    public float previewScaleX = 1.0f;
    public float previewScaleY = 1.0f;
    public float previewTranslateX = 0f;
    public float previewTranslateY = 0f;
    public boolean restoreAnchorOnLayout = false;
    /**
     * The current size in sp; a value read from preferences is kept within 6..40.
     */
    public float textSizeSp;
    public boolean scaling = false;
    public boolean pendingScaleBegin = false;
    public boolean pendingScaleEnd = false;
    /** Set when a zoom ends; bring-into-view stays off until EditorFlagReset kind 0 clears it. */
    public boolean holdScrollAfterZoom = false;
    /** Set while a zoom runs and for 200 ms after it (EditorFlagReset kind 1): no tap, no fling. */
    public boolean zoomTouchBlocked = false;

    public CodeEditorView(Context context) {
        this(context, null);
    }

    public CodeEditorView(Context context, AttributeSet attrs) {
        // Falls back to the platform's editTextStyle, so the view looks like a plain EditText
        // unless a style says otherwise.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CodeEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flingScroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureHandler(this, 0));
        float density = getResources().getDisplayMetrics().density;
        // Colors are ARGB: a grey thumb, and white text on a translucent dark bubble.
        scrollbarPaint.setColor(0xFF8A8A8A);
        bubblePaint.setColor(0xCC333333);
        bubbleTextPaint.setColor(0xFFFFFFFF);
        bubbleTextPaint.setTextSize(12 * density);
        // The size saved by the last pinch-zoom, clamped like the gesture clamps it.
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        SharedPreferences prefs = context.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
        float saved = prefs.getFloat("editor_text_size", 0f);
        if (saved > 0f) {
            // The clamp keeps out-of-range saved values usable: a saved 50 becomes 40 and a saved
            // 3 becomes 6.
            textSizeSp = Math.max(6f, Math.min(40f, saved));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        } else {
            // With nothing saved, the pixel size is turned back into sp, e.g. 42 px at a
            // scaledDensity of 2.625 gives 16 sp.
            textSizeSp = getTextSize() / scaled;
        }
    }

    public final void setSuppressBringIntoView(boolean suppress) {
        this.suppressBringIntoView = suppress;
    }

    public final void setCompletionController(EditorKeyHandler handler) {
        this.keyListener = handler;
    }

    public final void setOnScrollChangedListener(EditorScrollListener listener) {
        this.scrollListener = listener;
    }

    public final void setOnEditorTapListener(EditorTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public boolean bringPointIntoView(int offset) {
        // Off while a setText restores its own scroll (undo, redo, format) and right after a zoom,
        // whose anchor sets the scroll instead.
        if (suppressBringIntoView || holdScrollAfterZoom) {
            // Returning false tells the caller that the scroll did not change.
            return false;
        }
        return super.bringPointIntoView(offset);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        // Without a base connection there is nothing to wrap, so the view takes no input through
        // one.
        if (target == null) {
            return null;
        }
        return new EditorInputConnection(this, target);
    }

    /**
     * Replaces the selection with text, the caret after it. Lines after the first get the current
     * line's leading whitespace, so a multi-line snippet lines up with the code around it.
     */
    public final void insertText(String text) {
        Editable editable = getText();
        if (editable == null || text == null) {
            return;
        }
        // The selection is put in order because its start can come after its end when selecting
        // backwards; the 0 floor covers -1 when there is no selection.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        String indent = leadingWhitespace(editable, start);
        // The first line goes in at the caret as it is. On a line indented four spaces, "a\nb"
        // becomes "a\n    b".
        String insert = indent.isEmpty() ? text : text.replace("\n", "\n" + indent);
        editable.replace(start, end, insert);
        // The min guards the caret against running past the end of the text.
        setSelection(Math.min(start + insert.length(), editable.length()));
    }

    /**
     * Enter with auto-indent: the new line keeps the current indent, one level more after '{', '('
     * or '['; a closing bracket right after the caret moves to its own line at the old indent.
     */
    public final void handleEnter() {
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        String indent = leadingWhitespace(editable, start);
        int before = start - 1;
        // Goes back over spaces and tabs to the last real character before the caret; at the start
        // of the text, open stays 0.
        while (before >= 0 && (editable.charAt(before) == ' ' || editable.charAt(before) == '\t')) {
            before--;
        }
        char open = before >= 0 ? editable.charAt(before) : 0;
        boolean opens = open == '{' || open == '(' || open == '[';
        char close = end < editable.length() ? editable.charAt(end) : 0;
        // Only a matching pair counts: "{|}" splits onto three lines, but "(|}" only indents.
        boolean closes = opens && (open == '{' && close == '}' || open == '(' && close == ')' || open == '[' && close == ']');
        StringBuilder sb = new StringBuilder("\n").append(indent);
        if (opens) {
            sb.append(INDENT);
        }
        // The caret is worked out before the closing line is added, so it lands on the indented
        // inner line. With indent "  " at "{|}", the insert is "\n      \n  " and the caret is
        // start + 7.
        int caret = start + sb.length();
        if (closes) {
            sb.append('\n').append(indent);
        }
        editable.replace(start, end, sb);
        setSelection(caret);
    }

    /** The spaces and tabs that start the line holding offset. */
    public static String leadingWhitespace(CharSequence text, int offset) {
        // The offset is clamped to the text length, then lineStart backs up to just after the
        // previous newline, or to 0.
        int lineStart = Math.min(offset, text.length());
        while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') {
            lineStart--;
        }
        int i = lineStart;
        // The scan stops at offset, so a caret inside the indent returns only the whitespace
        // before it.
        while (i < offset && i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
            i++;
        }
        return text.subSequence(lineStart, i).toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyListener != null && keyListener.handleKeyEvent(keyCode, event)) {
            return true;
        }
        // Ctrl+Enter, and Tab with Ctrl or Alt, fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && !event.isCtrlPressed()) {
            handleEnter();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_TAB && !event.isCtrlPressed() && !event.isAltPressed()) {
            insertText(INDENT);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Some keyboards collapse a selection before they send the delete: the range just left is
        // kept for 300 ms so the delete still removes all of it (EditorInputConnection).
        if (selStart == selEnd && lastSelStart >= 0 && lastSelEnd > lastSelStart
                && (selStart == lastSelStart || selStart == lastSelEnd)) {
            pendingDeleteStart = lastSelStart;
            pendingDeleteEnd = lastSelEnd;
            pendingDeleteTime = android.os.SystemClock.uptimeMillis();
        }
        lastSelStart = Math.min(selStart, selEnd);
        lastSelEnd = Math.max(selStart, selEnd);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // Each scroll, including each fling frame, shows the thumb again and restarts its fade.
        showScrollbar();
        if (scrollListener != null) {
            scrollListener.onEditorScrolled(horiz, vert, oldHoriz, oldVert);
        }
    }

    /** Shows the scrollbar at full alpha and schedules its fade (CodeEditorRunnable mode 1). */
    public final void showScrollbar() {
        // A fade already running is stopped so the full alpha set below is not overwritten.
        if (scrollbarAnimator != null && scrollbarAnimator.isRunning()) {
            scrollbarAnimator.cancel();
        }
        scrollbarAlpha = 1f;
        removeCallbacks(scrollbarFade);
        postDelayed(scrollbarFade, 800L);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed before anything else, so gesture flags it changes are read below in this same event.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (pendingScaleBegin) {
            // A second finger turned the touch into a zoom: the text view is told the touch is
            // over, so no selection or caret move comes of it.
            pendingScaleBegin = false;
            zoomTouchBlocked = true;
            // A copy is changed to ACTION_CANCEL, so the original event is left as it was; the
            // copy is recycled after use.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (scaling) {
            if (previewActive && pendingTextSizeSp > 0) {
                // The hint is rounded, e.g. 15.6 shows as "16 sp".
                hintText = Math.round(pendingTextSizeSp) + " sp";
                // The 0.05 slack lets a size clamped to exactly 6 or 40 count as the limit; each
                // move at a limit restarts the 1.5 s timer.
                if (pendingTextSizeSp <= 6.05f || pendingTextSizeSp >= 39.95f) {
                    errorText = pendingTextSizeSp <= 6.05f ? "已是最小字号" : "已是最大字号";
                    removeCallbacks(errorHide);
                    postDelayed(errorHide, 1500L);
                }
            }
            if (pendingScaleEnd) {
                // ScaleGestureHandler.onScaleEnd has set the real size and saved it.
                pendingScaleEnd = false;
                holdScrollAfterZoom = true;
                previewActive = false;
                scaling = false;
                removeCallbacks(hintHide);
                // The hint stays for 800 ms after the zoom, then mode 0 clears it.
                postDelayed(hintHide, 800L);
            }
            // While scaling, every event is consumed here and the text view never sees the moves.
            return true;
        }
        if (zoomTouchBlocked) {
            // The fingers of a zoom that just ended lift: nothing else happens.
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (flinging) {
                    flingScroller.forceFinished(true);
                    flinging = false;
                }
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                scrollState = 1;
                break;
            case MotionEvent.ACTION_UP: {
                scrollState = 0;
                // Velocity is in pixels per second, capped at the maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float vx = velocityTracker.getXVelocity();
                float vy = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                boolean moved = Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop;
                // A tap is a touch that stayed within the slop and lasted less than the long-press
                // timeout; super places the caret first, then the listener is told.
                if (!moved && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                    boolean handled = super.onTouchEvent(event);
                    if (tapListener != null) {
                        tapListener.onEditorTap();
                    }
                    return handled;
                }
                if (moved && (Math.abs(vy) > minFlingVelocity || Math.abs(vx) > minFlingVelocity)) {
                    boolean handled = super.onTouchEvent(event);
                    // Velocities are negated because content scrolls against the finger: an upward
                    // swipe (negative vy) must raise scrollY.
                    fling(-(int) vx, -(int) vy);
                    return handled;
                }
                // A slow drag gets no fling and falls through to the text view's own handling
                // below.
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                scrollState = 0;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public final CodeEditorRunnable hintHide = new CodeEditorRunnable(this, 0);
    public final CodeEditorRunnable errorHide = new CodeEditorRunnable(this, 2);

    /** Starts a fling of the text; its frames run in androidx.activity.RepeatingTask kind 12. */
    public final void fling(int velocityX, int velocityY) {
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        // Example: a layout 3000 high with 40 of padding in a 1000-high view gives a maxY of 2040;
        // short text gives 0.
        int maxY = Math.max(0, layout.getHeight() + getTotalPaddingTop() + getTotalPaddingBottom() - getHeight());
        int maxX = 0;
        // The horizontal range comes from every line's right edge, so its cost grows with the line
        // count; without horizontal scrolling, the x velocity is dropped.
        if (getHorizontallyScrolling()) {
            int widest = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                widest = Math.max(widest, (int) Math.ceil(layout.getLineRight(i)));
            }
            maxX = Math.max(0, widest + getTotalPaddingLeft() + getTotalPaddingRight() - getWidth());
        } else {
            velocityX = 0;
        }
        flingScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, maxX, 0, maxY);
        flinging = true;
        scrollState = 2;
        // The fling frames run on later animation frames, starting with the next one.
        postOnAnimation(new androidx.activity.RepeatingTask(12, this));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Layout layout = getLayout();
        if (restoreAnchorOnLayout && hasAnchor && layout != null && layout.getLineCount() > 0) {
            // Keeps the text that was under the fingers under them after the size change.
            restoreAnchorOnLayout = false;
            hasAnchor = false;
            // The line is clamped because the new layout can have fewer lines than the anchor
            // expects.
            int line = Math.min(anchorLine, layout.getLineCount() - 1);
            float lineTop = layout.getLineTop(line);
            float lineHeight = layout.getLineBottom(line) - lineTop;
            // Puts the same fraction of the line back under the focus. Example: lineTop 800,
            // fraction 0.5, height 40, padding 10, focus 300 gives y 530.
            int y = (int) (lineTop + anchorLineFraction * lineHeight + getPaddingTop() - anchorFocusY);
            int x = getScrollX();
            // x is moved only with horizontal scrolling and a valid char offset; otherwise the
            // current scrollX is kept.
            if (anchorCharOffset >= 0 && anchorCharOffset <= getText().length() && getHorizontallyScrolling()) {
                x = (int) (layout.getPrimaryHorizontal(anchorCharOffset) + getTotalPaddingLeft() - anchorRawFocusX);
            }
            int maxY = Math.max(0, layout.getHeight() + getTotalPaddingTop() + getTotalPaddingBottom() - getHeight());
            // Both coordinates are clamped so the restore cannot scroll past the content.
            scrollTo(Math.max(0, x), Math.max(0, Math.min(maxY, y)));
        }
    }

    /** The pinch preview: drawing is scaled about the focus until the real size is set. */
    public static void applyPreviewScale(CodeEditorView view, float scaleX, float scaleY, float focusX, float focusY) {
        view.previewScaleX = scaleX;
        view.previewScaleY = scaleY;
        // The focus point is kept fixed. Example: focus 200 at scale 1.5 gives a translation of
        // -100, and 200 × 1.5 − 100 = 200.
        view.previewTranslateX = focusX - focusX * scaleX;
        view.previewTranslateY = focusY - focusY * scaleY;
        view.previewApplied = true;
    }

    /** CodeEditorRunnable mode 0: the zoom size hint goes away. */
    public static void hideHint(CodeEditorView view) {
        view.hintText = null;
        view.invalidate();
    }

    /** CodeEditorRunnable mode 2: the size-limit message goes away. */
    public static void autoHideError(CodeEditorView view) {
        view.errorText = null;
        view.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (previewApplied) {
            int sx = getScrollX();
            int sy = getScrollY();
            // The scroll offset is taken out before scaling and put back after, so the scale
            // happens about the focus in view coordinates rather than content coordinates.
            canvas.save();
            canvas.translate(sx + previewTranslateX, sy + previewTranslateY);
            canvas.scale(previewScaleX, previewScaleY);
            canvas.translate(-sx, -sy);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
        // Overlays are drawn after the restore, so the preview scaling does not touch them.
        drawOverlays(canvas);
    }

    public final void drawOverlays(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        int sx = getScrollX();
        int sy = getScrollY();
        Layout layout = getLayout();
        if (scrollbarAlpha > 0f && layout != null) {
            int content = layout.getHeight() + getTotalPaddingTop() + getTotalPaddingBottom();
            int h = getHeight();
            if (content > h && h > 0) {
                // The thumb is proportional with a 24 dp floor: a 1000-high view over 4000 of
                // content gets a 250 thumb.
                float thumb = Math.max(24 * density, h * (float) h / content);
                // Example: with sy 1500 and 3000 of scroll range, top = 750 × 0.5 = 375.
                float top = (h - thumb) * sy / (float) (content - h);
                float w = 3 * density;
                scrollbarPaint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, scrollbarAlpha))));
                // sx and sy are added because the canvas is in scrolled content coordinates.
                canvas.drawRoundRect(new RectF(sx + getWidth() - w - 2 * density, sy + top,
                        sx + getWidth() - 2 * density, sy + top + thumb), w / 2, w / 2, scrollbarPaint);
            }
        }
        // A limit message takes the place of the size hint while both are set.
        String bubble = errorText != null ? errorText : hintText;
        if (bubble != null) {
            float pad = 6 * density;
            float tw = bubbleTextPaint.measureText(bubble);
            float th = bubbleTextPaint.getTextSize();
            float right = sx + getWidth() - 8 * density;
            float top = sy + 8 * density;
            canvas.drawRoundRect(new RectF(right - tw - 2 * pad, top, right, top + th + 2 * pad), pad, pad, bubblePaint);
            // The baseline sits at 85% of the text size below the top padding.
            canvas.drawText(bubble, right - tw - pad, top + pad + th * 0.85f, bubbleTextPaint);
        }
    }
}
