/*
 * Keeps a tab row in step with a scrolled column of sections. On each scroll it picks the section
 * at the top of the view, then selects its tab and scrolls the tab into view through ApiCatalog.
 * The one-element arrays notBefore and selectedIndex are shared with the code that created the
 * listener. Both the current tab and a quiet period can be set from outside and are read here.
 */
package com.bratedex.app;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final LinearLayout container;
    public final long[] notBefore;
    public final List<View> sections;
    public final ScrollView scrollView;
    public final float density;
    public final int[] selectedIndex;
    public final List<Button> tabButtons;
    public final HorizontalScrollView tabScroll;
    public final LinearLayout tabRow;

    public ScrollListener(LinearLayout container, long[] notBefore, ArrayList<View> sections,
                   ScrollView scrollView, float density, int[] selectedIndex,
                   ArrayList<Button> tabButtons, HorizontalScrollView tabScroll,
                   LinearLayout tabRow) {
        this.container = container;
        this.notBefore = notBefore;
        this.sections = sections;
        this.scrollView = scrollView;
        this.density = density;
        this.selectedIndex = selectedIndex;
        this.tabButtons = tabButtons;
        this.tabScroll = tabScroll;
        this.tabRow = tabRow;
    }

    @Override
    public void onScrollChanged() {
        if (container.getVisibility() != View.VISIBLE) return;
        // While System.currentTimeMillis() is below notBefore[0], scroll changes leave the
        // selected tab as it is.
        if (System.currentTimeMillis() < notBefore[0]) return;
        int scrollY = scrollView.getScrollY();
        int viewH = scrollView.getHeight();
        View child = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0) : null;
        int childH = child == null ? 0 : child.getHeight();
        // When the user is scrolled to (or near) the very bottom, select
        // the last visible tab.
        if (viewH > 0 && childH > 0 && scrollY + viewH >= childH - 1) {
            // Walks from the end to find the last visible section. If no section is visible, the
            // code falls through to the top-based pick below.
            for (int i = sections.size() - 1; i >= 0; i--) {
                if (sections.get(i).getVisibility() == View.VISIBLE) {
                    if (i != selectedIndex[0]) {
                        selectedIndex[0] = i;
                        ApiCatalog.selectTab(i, tabButtons);
                        ApiCatalog.scrollTabIntoView(i, tabButtons, tabScroll, tabRow, false);
                    }
                    return;
                }
            }
        }
        // 30 dp in pixels. At density 2 the threshold is 60 px, so a section counts once its top
        // is no more than 60 px below scrollY.
        int threshold = (int) (30 * density);
        int newSel = 0;
        boolean found = false;
        // Keeps the last visible section whose top is at or above scrollY + threshold. Example:
        // with tops 0, 400 and 900, scrollY 350 and threshold 60, the line is at 410, so index 1
        // is picked.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getVisibility() != View.VISIBLE) continue;
            if (sections.get(i).getTop() <= scrollY + threshold) {
                newSel = i;
                found = true;
            }
        }
        // If no visible section has reached that line, the first visible one is chosen. With no
        // visible sections at all, newSel stays 0.
        if (!found) {
            for (int i = 0; i < sections.size(); i++) {
                if (sections.get(i).getVisibility() == View.VISIBLE) {
                    newSel = i;
                    break;
                }
            }
        }
        // Tab calls are made only on an actual change, so repeated scroll events at the same
        // position do nothing.
        if (newSel != selectedIndex[0]) {
            selectedIndex[0] = newSel;
            ApiCatalog.selectTab(newSel, tabButtons);
            ApiCatalog.scrollTabIntoView(newSel, tabButtons, tabScroll, tabRow, false);
        }
    }
}
