package androidx.activity;

import android.window.BackEvent;

import intrinsics.NullChecks;

/**
 * Stateless accessors over android.window.BackEvent, shared through the single instance a.
 * BackEvent exists only on API 34 and up, so callers must stay on that level.
 */
public final class a_2 {
    public static final a_2 a = new a_2();

    public final BackEvent a(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    public final float b(BackEvent backEvent) {
        NullChecks.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getProgress();
    }

    public final int c(BackEvent backEvent) {
        NullChecks.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getSwipeEdge();
    }

    public final float d(BackEvent backEvent) {
        NullChecks.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getTouchX();
    }

    public final float e(BackEvent backEvent) {
        NullChecks.checkParameterNotNull(backEvent, "backEvent");
        return backEvent.getTouchY();
    }
}
