package com.bratedex.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * actionKind 0 drives a debounced completion refresh. Any other value reruns the search on every
 * change.
 */
public final class CompletionTrigger implements TextWatcher {
    public final int actionKind;
    public final EditorActivity activity;

    public CompletionTrigger(EditorActivity activity, int actionKind) {
        this.actionKind = actionKind;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (actionKind) {
            case 0:
                // While ignoreTextChange is set, edits close the suggestions and cancel any
                // pending refresh instead of queuing one.
                if (activity.ignoreTextChange) {
                    activity.completionPopup.dismiss();
                    activity.completionHandler.removeCallbacks(activity.completionTask);
                } else {
                    // Debounce the update while the user is typing
                    activity.completionHandler.removeCallbacks(activity.completionTask);
                    // Each change cancels and reposts, so the runnable runs once, 60 ms after the
                    // last keystroke.
                    activity.completionHandler.postDelayed(activity.completionTask, 60L);
                }
                return;
            default:
                activity.findAll(s.toString(), true);
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
