package com.bratedex.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Multi-kind delayed task that puts a view's background back; kind picks the role and casts target and payload.
 * - kind 2: the API manual's section highlight ends: target is the section view, payload its
 *   original background (ScrollToSectionRunnable).
 */
public final class BackgroundRestoreRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public BackgroundRestoreRunnable(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                ((View) target).setBackground((Drawable) payload);
                return;
        }
    }
}
