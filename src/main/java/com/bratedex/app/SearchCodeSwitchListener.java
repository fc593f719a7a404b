package com.bratedex.app;

import android.widget.CompoundButton;

/**
 * Reacts to the search-in-code switch.
 */
public final class SearchCodeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public SearchCodeSwitchListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity mainActivity = this.activity;
        mainActivity.searchInCode = isChecked;
        if (mainActivity.searchMode) {
            // The pending debounced search is removed first so the same search does not run a
            // second time.
            mainActivity.uiHandler.removeCallbacks(mainActivity.searchDebounceTask);
            mainActivity.runSearch();
        }
    }
}
