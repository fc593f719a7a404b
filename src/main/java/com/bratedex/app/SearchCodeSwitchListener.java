/*
 * Switches whether search also looks inside script code. While a search is active, any pending
 * debounced search is cancelled and a new search runs at once with the new setting.
 */
package com.bratedex.app;

import android.widget.CompoundButton;

public final class SearchCodeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public SearchCodeSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.searchInCode = isChecked;
        if (activity.searchMode) {
            activity.uiHandler.removeCallbacks(activity.searchDebounceTask);
            activity.runSearch();
        }
    }
}
