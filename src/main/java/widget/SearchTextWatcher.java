package widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.bratedex.app.MainActivity;

/**
 * Debounces the main screen's search field: every edit re-posts the activity's pending search, so
 * the search runs once typing pauses. kind 2 is the main screen's search.
 */
public final class SearchTextWatcher implements TextWatcher {
    /** Pause after the last keystroke before the search runs. */
    public static final long DEBOUNCE_MS = 300;

    public final int kind;
    public final MainActivity activity;

    public SearchTextWatcher(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (kind) {
            case 2:
                // Outside search mode (the field is cleared when leaving) nothing is queued.
                activity.uiHandler.removeCallbacks(activity.searchDebounceTask);
                if (activity.searchMode) {
                    activity.uiHandler.postDelayed(activity.searchDebounceTask, DEBOUNCE_MS);
                }
                return;
        }
    }
}
