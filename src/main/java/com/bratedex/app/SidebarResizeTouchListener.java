/*
 * Handles touches on the snippet sidebar's drag handle: a move past a small threshold resizes the
 * sidebar live, and a quick tap steps through width presets. The fields carry state from the down
 * event to later moves and to the up event. Each width change that ends a gesture is saved to the
 * editor_prefs preferences.
 */
package com.bratedex.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * 代码片段侧栏的拖拽手柄：拖动调整宽度，轻点在预设宽度档位间切换。
 */
public final class SidebarResizeTouchListener implements View.OnTouchListener {

    public final EditorActivity editor;

    public float downX;
    public long downTime;
    public int startWidth;
    public boolean dragging;

    public SidebarResizeTouchListener(EditorActivity editor) {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downTime = event.getEventTime();
                startWidth = editor.snippetSidebarWidth;
                dragging = false;
                EditorActivity.setDragGripTint(editor, true);
                // Stops the parent from intercepting the gesture so a scrolling container does not
                // take over the drag; this is released on up or cancel.
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int moveBy = (int) (event.getRawX() - downX);
                // Moves under 4 dp are treated as jitter until dragging starts; after that every
                // move applies.
                if (!dragging && Math.abs(moveBy) < editor.dpToPx(4)) return true;
                dragging = true;
                EditorActivity.setDragGripTint(editor, true);
                // Width grows as the finger moves left: starting at 600 px, a drag 100 px to the
                // left gives moveBy -100 and a width of 700.
                editor.setSnippetSidebarWidth(startWidth - moveBy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(false);
                EditorActivity.setDragGripTint(editor, false);
                // A cancel never snaps; a tap must be an up event within 250 ms of the down.
                if (dragging) {
                    editor.getSharedPreferences("editor_prefs", Context.MODE_PRIVATE)
                            .edit().putInt("snippet_sidebar_width", editor.snippetSidebarWidth).apply();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getEventTime() - downTime < 250L) {
                    int screenW = editor.getResources().getDisplayMetrics().widthPixels;
                    int[] tiers = {(int) (screenW * 0.45f), (int) (screenW * 0.60f), (int) (screenW * 0.72f)};
                    // Picks the first preset more than 8 dp wider than the current width and falls
                    // back to the smallest otherwise; on a 1000 px screen the presets are 450, 600
                    // and 720, so 600 snaps to 720 and 720 wraps to 450.
                    int snap = tiers[0];
                    for (int tier : tiers)
                        if (tier > editor.snippetSidebarWidth + editor.dpToPx(8)) { snap = tier; break; }
                    editor.setSnippetSidebarWidth(snap);
                    editor.getSharedPreferences("editor_prefs", Context.MODE_PRIVATE)
                            .edit().putInt("snippet_sidebar_width", editor.snippetSidebarWidth).apply();
                    Toast.makeText(editor, "面板宽度 " + Math.round(editor.snippetSidebarWidth * 100f / screenW)
                            + "%", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return false;
        }
    }
}
