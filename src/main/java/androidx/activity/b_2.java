package androidx.activity;

import android.window.BackEvent;

import intrinsics.NullChecks;

public final class b_2 {
    public final float c;
    public final int d;
    public final float a;
    public final float b;

    /**
     * The values are copied once at construction. Per toString, a is touchX, b is touchY, c is
     * progress and d is swipeEdge.
     */
    public b_2(BackEvent backEvent) {
        NullChecks.checkParameterNotNull(backEvent, "backEvent");
        this.a = a_2.a.d(backEvent);
        this.b = a_2.a.e(backEvent);
        this.c = a_2.a.b(backEvent);
        this.d = a_2.a.c(backEvent);
    }

    @Override
    public final String toString() {
        return "BackEventCompat{touchX=" + this.a + ", touchY=" + this.b + ", progress=" + this.c + ", swipeEdge=" + this.d + '}';
    }
}
