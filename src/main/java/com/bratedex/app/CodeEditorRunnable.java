package com.bratedex.app;

import android.animation.ValueAnimator;

/**
 * Deferred task for a {@link CodeEditorView}.  The {@code mode} field
 * selects which body to execute at run time.
 */
public final class CodeEditorRunnable implements Runnable {
    public final CodeEditorView view;
    public final int mode;

    public CodeEditorRunnable(CodeEditorView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            CodeEditorView.hideHint(view);
        } else if (mode == 1) {
            // Fade the scroll indicator out when the scroll state is idle
            if (view.scrollState == 0) {
                // Cancel a running fade before replacing it, so two animators never write
                // scrollbarAlpha at once.
                if (view.scrollbarAnimator != null && view.scrollbarAnimator.isRunning()) view.scrollbarAnimator.cancel();
                // The fade starts from the current alpha, so an interrupted fade carries on
                // without a jump, e.g. from 0.6 to 0 over 300 ms.
                view.scrollbarAnimator = ValueAnimator.ofFloat(view.scrollbarAlpha, 0f);
                view.scrollbarAnimator.setDuration(300);
                view.scrollbarAnimator.addUpdateListener(new AnimatorUpdateHandler(view, 0));
                view.scrollbarAnimator.start();
            }
        } else {
            CodeEditorView.autoHideError(view);
        }
    }
}
