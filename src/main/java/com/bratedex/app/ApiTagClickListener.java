/*
 * Handles a tap on one entry in a dialog by closing the dialog, clearing the search box, and
 * jumping to the section at index. When index names an existing section view, it records the
 * selection in a shared one-element array and stores a time 500 ms ahead in notBefore[0]. It then
 * highlights and scrolls the matching tab through ApiCatalog and posts a scroll of the main
 * ScrollView to that view.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

public final class ApiTagClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final EditText searchBox;
    public final int index;
    public final List sections;
    /**
     * selectedIndex and notBefore are one-element arrays whose references are held, so values
     * written here are visible to whoever passed them in.
     */
    public final int[] selectedIndex;
    public final long[] notBefore;
    public final List tabs;
    public final HorizontalScrollView tabScroll;
    public final LinearLayout tabRow;
    public final ScrollView scrollView;
    public final float density;

    public ApiTagClickListener(Dialog dialog, EditText searchBox, int index, List sections, int[] selectedIndex, long[] notBefore, List tabs, HorizontalScrollView tabScroll, LinearLayout tabRow, ScrollView scrollView, float density) {
        this.dialog = dialog;
        this.searchBox = searchBox;
        this.index = index;
        this.sections = sections;
        this.selectedIndex = selectedIndex;
        this.notBefore = notBefore;
        this.tabs = tabs;
        this.tabScroll = tabScroll;
        this.tabRow = tabRow;
        this.scrollView = scrollView;
        this.density = density;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        EditText et = this.searchBox;
        // A null searchBox is skipped, and text is reset only when something was typed.
        if (et != null && et.getText().length() > 0) {
            et.setText("");
        }
        List catList = this.sections;
        int i = this.index;
        // An index at or past the end of sections does nothing beyond closing the dialog and
        // clearing the search.
        if (i < catList.size()) {
            View target = (View) catList.get(i);
            this.selectedIndex[0] = i;
            // For example, if now is 10,000 ms, then notBefore[0] becomes 10,500.
            this.notBefore[0] = System.currentTimeMillis() + 500;
            List tabs = this.tabs;
            ApiCatalog.selectTab(i, tabs);
            ApiCatalog.scrollTabIntoView(i, tabs, this.tabScroll, this.tabRow, true);
            // The scroll is queued on the view's message queue rather than run at once, with
            // density and the constant 1 passed to ScrollToViewTask.
            this.scrollView.post(new ScrollToViewTask(this.scrollView, target, this.density, 1));
        }
    }
}
