/*
 * Runnable with two jobs, picked by kind. Kind 0 loads lines for a LogPanel and then reports the
 * outcome through the panel's main handler. Any other kind scrolls MainActivity's script list back
 * to a position. The meaning of x and y depends on kind: line index and pending-page key for kind
 * 0, and adapter position and pixel offset otherwise.
 */
package com.bratedex.app;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class LoadLineTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int x;
    public final int y;

    public LoadLineTask(Object target, int x, int y, int kind) {
        this.kind = kind;
        this.target = target;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LogPanel viewer = (LogPanel) target;
                int lineIndex = x;
                int key = y;
                try {
                    if (!viewer.cancelled) {
                        viewer.loadLines(lineIndex);
                    }
                } finally {
                    synchronized (viewer.pendingPages) {
                        viewer.pendingPages.remove(key);
                    }
                }
                // Success means the panel was not cancelled and the requested line is now in the
                // cache. StateRunnable receives this flag on the main handler.
                boolean success = !viewer.cancelled && viewer.lineCache.get(lineIndex) != null;
                viewer.mainHandler.post(new b3.StateRunnable(viewer, success, 1));
                return;
            default:
                MainActivity activity = (MainActivity) target;
                RecyclerView.LayoutManager layoutManager = activity.scriptList.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                    int position = x;
                    int pixelOffset = y;
                    linearManager.scrollToPositionWithOffset(position, pixelOffset);
                    return;
                }
                // Other layout managers get a plain position scroll, so y is ignored.
                activity.scriptList.scrollToPosition(x);
                return;
        }
    }
}
