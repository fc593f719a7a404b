/*
 * Filters a grouped list of views as the user types. afterTextChanged matches each entry's
 * collected text against the trimmed, lower-cased query, hides entries that do not match and
 * groups left empty, and shows a no-results hint. When the query is blank it also posts a task on
 * the scroll view. The other two TextWatcher callbacks do nothing.
 */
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
 * Filters grouped views by typed text. sections and sectionEntries are parallel lists paired by
 * index; entries past the end of the shorter list are left untouched.
 */
public final class SearchFilterWatcher implements TextWatcher {
    public final List sections;

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String rawText = editable == null ? "" : editable.toString();
        // Trimming and lower-casing let " Foo " match "foo" inside an entry.
        String query = rawText == null ? "" : rawText.trim().toLowerCase();
        boolean emptyQuery = query.isEmpty();
        boolean anyMatch = false;
        int index = 0;
        while (index < this.sections.size()) {
            if (index >= this.sectionEntries.size()) break;
            View section = (View) this.sections.get(index);
            boolean sectionMatch = false;
            for (View child : (List<View>) this.sectionEntries.get(index)) {
                boolean match = true;
                // An empty query shows every entry. Otherwise all text under the child, gathered
                // by ApiCatalog.collectText, is searched case-insensitively as a substring.
                if (!emptyQuery) {
                    StringBuilder builder = new StringBuilder();
                    ApiCatalog.collectText(child, builder);
                    match = builder.toString().toLowerCase().contains(query);
                }
                child.setVisibility(match ? View.VISIBLE : View.GONE);
                sectionMatch |= match;
            }
            // 分组内有任一项匹配时才显示分组标题
            section.setVisibility(sectionMatch ? View.VISIBLE : View.GONE);
            if (sectionMatch) {
                anyMatch = true;
            }
            index++;
        }
        if (this.emptyHint != null) {
            // The hint shows only when text was typed and no group matched. A null emptyHint is
            // skipped.
            this.emptyHint.setVisibility(!emptyQuery && !anyMatch ? View.VISIBLE : View.GONE);
        }
        if (emptyQuery) {
            ScrollView scroll = this.scrollView;
            // post queues the task to run after this callback returns.
            scroll.post(new BackgroundTaskRunnable(1, scroll));
        }
        // Any non-blank text hides tabBox and resets selectedIndex[0] to -1. The caller holds
        // the same array, so it sees the reset.
        boolean rawEmpty = rawText.trim().isEmpty();
        this.tabBox.setVisibility(rawEmpty ? View.VISIBLE : View.GONE);
        if (!rawEmpty) {
            this.selectedIndex[0] = -1;
        }
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    public SearchFilterWatcher(ArrayList sections, ArrayList sectionEntries, ScrollView scrollView, TextView emptyHint, LinearLayout tabBox, int[] selectedIndex) {
        this.sections = sections;
        this.sectionEntries = sectionEntries;
        this.scrollView = scrollView;
        this.emptyHint = emptyHint;
        this.tabBox = tabBox;
        this.selectedIndex = selectedIndex;
    }

    public final ScrollView scrollView;
    public final TextView emptyHint;
    public final LinearLayout tabBox;
    public final int[] selectedIndex;

    public final List sectionEntries;
}
