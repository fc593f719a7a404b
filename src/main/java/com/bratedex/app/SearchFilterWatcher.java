package com.bratedex.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters grouped views by typed text. headerViews and childGroups are parallel lists paired by
 * index; entries past the end of the shorter list are left untouched.
 */
public final class SearchFilterWatcher implements TextWatcher {
    public final List headerViews;

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String rawText = editable == null ? "" : editable.toString();
        // The query is trimmed and lowercased, and child text is lowercased too, so matching is a
        // case-insensitive substring test.
        String query = rawText == null ? "" : rawText.trim().toLowerCase();
        boolean emptyQuery = query.isEmpty();
        boolean anyMatch = false;
        int index = 0;
        while (index < this.headerViews.size()) {
            if (index >= this.childGroups.size()) break;
            View header = (View) this.headerViews.get(index);
            boolean groupMatch = false;
            for (View child : (List<View>) this.childGroups.get(index)) {
                boolean match = true;
                // An empty query matches every child, so clearing the text shows all groups again.
                if (!emptyQuery) {
                    StringBuilder builder = new StringBuilder();
                    ApiCatalog.collectText(child, builder);
                    match = builder.toString().toLowerCase().contains(query);
                }
                // 0 is View.VISIBLE and 8 is View.GONE.
                child.setVisibility(match ? 0 : 8);
                groupMatch |= match;
            }
            // 分组内有任一项匹配时才显示分组标题
            header.setVisibility(groupMatch ? 0 : 8);
            if (groupMatch) {
                anyMatch = true;
            }
            index++;
        }
        if (this.emptyHint != null) {
            // The hint appears only when there is a query and no group matched.
            this.emptyHint.setVisibility(!emptyQuery && !anyMatch ? 0 : 8);
        }
        // The scroll view task is posted only when the query is empty.
        if (emptyQuery) {
            ScrollView scroll = this.scrollView;
            scroll.post(new BackgroundTaskRunnable(1, scroll));
        }
        // Any non-blank text hides resultContainer and resets selection[0] to -1. The caller holds
        // the same array, so it sees the reset.
        boolean rawEmpty = rawText.trim().isEmpty();
        this.resultContainer.setVisibility(rawEmpty ? 0 : 8);
        if (!rawEmpty) {
            this.selection[0] = -1;
        }
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    public SearchFilterWatcher(ArrayList headerViews, ArrayList childGroups, ScrollView scrollView, TextView emptyHint, LinearLayout resultContainer, int[] selection) {
        this.headerViews = headerViews;
        this.childGroups = childGroups;
        this.scrollView = scrollView;
        this.emptyHint = emptyHint;
        this.resultContainer = resultContainer;
        this.selection = selection;
    }

    public final ScrollView scrollView;
    public final TextView emptyHint;
    public final LinearLayout resultContainer;
    public final int[] selection;

    public final List childGroups;
}
