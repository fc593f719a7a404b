/*
 * Click handler for an API catalog tab: it selects that section's tab and scrolls both the tab
 * strip and the content to it. selectedIndex and notBefore are one-element arrays shared with the
 * code that created the listener, so the values written here are seen there. The content scroll is
 * posted to the ScrollView's queue rather than done inline.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/** API 手册分类 Tab 点击监听器 */
public final class TabClickListener implements View.OnClickListener
{
    public final int[] selectedIndex;
    public final HorizontalScrollView tabScroll;
    public final LinearLayout tabRow;
    public final List sections;
    public final int index;
    public final List tabs;
    public final long[] notBefore;
    public final ScrollView scrollView;
    public final float density;

    public TabClickListener(int index, ArrayList sections, int[] selectedIndex, long[] notBefore,
                             ArrayList tabs, HorizontalScrollView tabScroll,
                             LinearLayout tabRow, ScrollView scrollView,
                             float density) {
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
    public void onClick(View v)
    {
        // A tab whose index lies past the sections list does nothing.
        if (this.index < this.sections.size())
        {
            View categoryTitle = (View) this.sections.get(this.index);
            this.selectedIndex[0] = this.index;
            // Stores a time 500 ms ahead of now; a click at t=1000 stores 1500.
            this.notBefore[0] = System.currentTimeMillis() + 500L;
            ApiCatalog.selectTab(this.index, this.tabs);
            // 水平滚动确保选中 Tab 可见
            ApiCatalog.scrollTabIntoView(this.index, this.tabs, this.tabScroll, this.tabRow, true);
            // 将目标分类标题滚动到顶部
            this.scrollView.post(new ScrollToViewTask(this.scrollView, categoryTitle, this.density, 0));
        }
    }
}
