package com.bratedex.app;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/** ApiHelpDialog 分类 Tab 点击监听器 */
public final class TabClickListener implements View.OnClickListener
{
    public final int[] selectedIndex;
    public final HorizontalScrollView scroller;
    public final LinearLayout tabContainer;
    public final List tabs;
    public final int index;
    public final List items;
    public final long[] lastClickTime;
    public final ScrollView scrollView;
    public final float scrollOffset;

    public TabClickListener(int index, ArrayList tabs, int[] selectedIndex, long[] lastClickTime,
                             ArrayList items, HorizontalScrollView scroller,
                             LinearLayout tabContainer, ScrollView scrollView,
                             float scrollOffset) {
        this.index = index;
        this.tabs = tabs;
        this.selectedIndex = selectedIndex;
        this.lastClickTime = lastClickTime;
        this.items = items;
        this.scroller = scroller;
        this.tabContainer = tabContainer;
        this.scrollView = scrollView;
        this.scrollOffset = scrollOffset;
    }

    @Override
    public void onClick(View v)
    {
        // An index beyond the tab list is ignored.
        if (this.index < this.tabs.size())
        {
            View categoryTitle = (View) this.tabs.get(this.index);
            // The single-element arrays are shared holders, so the writes here are visible to
            // other code holding the same arrays.
            this.selectedIndex[0] = this.index;
            // The time is stamped 500 ms ahead of now, so anything comparing against it sees a
            // future time for half a second after the click.
            this.lastClickTime[0] = System.currentTimeMillis() + 500L;
            // The vertical scroll below is posted rather than run now, so it runs after the tab
            // selection and horizontal scroll are applied.
            ApiCatalog.selectTab(this.index, this.items);
            // 水平滚动确保选中 Tab 可见
            ApiCatalog.scrollTabIntoView(this.index, this.items, this.scroller, this.tabContainer, true);
            // 将目标分类标题滚动到顶部
            this.scrollView.post(new ScrollToViewTask(this.scrollView, categoryTitle, this.scrollOffset, 0));
        }
    }
}
