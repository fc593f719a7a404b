/*
 * Handles a tap by building and showing a dialog that groups API categories into labelled rows of
 * tags, with counts read from ApiCatalog.functionCounts. The fields hold the host screen's
 * navigation state, captured at construction, and onClick only forwards that state to each tag's
 * ApiTagClickListener, together with the dialog and the tag's category index. The selectedIndex
 * and notBefore arrays, the lists and the views are passed on by reference, so whatever the tag
 * listener does to them happens to the host's own objects. A new dialog and a new view tree are
 * built on every click, and nothing is kept between clicks.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ApiOverviewClickListener implements View.OnClickListener {
    public final Context context;
    public final float density;
    public final List sections;
    public final ScrollView scrollView;
    public final List tabs;
    public final HorizontalScrollView tabScroll;
    public final LinearLayout tabRow;
    public final int[] selectedIndex;
    public final long[] notBefore;
    public final EditText searchBox;

    public ApiOverviewClickListener(Context ctx, float density, ArrayList sections,
                                    ScrollView scrollView, ArrayList tabs,
                                    HorizontalScrollView tabScroll, LinearLayout tabRow, int[] selectedIndex,
                                    long[] notBefore, EditText searchBox) {
        context = ctx;
        this.density = density;
        this.sections = sections;
        this.scrollView = scrollView;
        this.tabs = tabs;
        this.tabScroll = tabScroll;
        this.tabRow = tabRow;
        this.selectedIndex = selectedIndex;
        this.notBefore = notBefore;
        this.searchBox = searchBox;
    }

    /**
     * Builds the dialog in this order: header, stats bar, the scrollable tag area and a hint line,
     * all inside one vertical container; it then sizes the window and shows the dialog.
     */
    @Override
    public final void onClick(View v) {
        Context ctx = context;
        // density is pixels per dp, and every cast truncates: with density 2.75, the stroke is 2px
        // and 16dp is 44px.
        int strokeWidth = (int) density;
        int dp16 = (int) (16.0f * density);
        int dp12 = (int) (12.0f * density);

        // Each click creates a fresh Dialog, so tapping twice can stack two overview dialogs.
        Dialog dialog = new Dialog(ctx);
        // Requesting a window feature has to happen before setContentView further down; Android
        // rejects it once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Container
        LinearLayout container = new LinearLayout(ctx);
        // Rounded dark card with a 16dp corner and a thin border; the window behind it is made
        // transparent at the end so only this shape shows.
        container.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setColor(0xFF222230);
        containerBg.setCornerRadius(dp16);
        containerBg.setStroke(strokeWidth, 0xFF2E2E3E);
        container.setBackground(containerBg);
        int dp18 = (int) (18.0f * density);
        container.setPadding(dp16, dp18, dp16, dp12);

        // Total API count over all categories
        int apiCount = 0;
        // Sums the first 25 function counts. A null or shorter functionCounts array contributes 0
        // for the missing entries.
        for (int i = 0; i < 25; i++) {
            // The array is re-read from ApiCatalog on each pass, so the null and length guard
            // applies to whatever it holds at that moment.
            int[] functionCounts = ApiCatalog.functionCounts;
            apiCount += (functionCounts != null && i < functionCounts.length) ? functionCounts[i] : 0;
        }

        // Title
        TextView titleView = new TextView(ctx);
        // The header shows fixed text and does not depend on the catalog data.
        titleView.setText("API 能力总览");
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(18.0f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(titleView);

        // Subtitle
        TextView subtitleView = new TextView(ctx);
        subtitleView.setText("从点击滑动到 OCR 识别，覆盖脚本自动化全流程");
        subtitleView.setTextColor(0xFF7A7A8A);
        subtitleView.setTextSize(12.0f);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT, here and in the other LayoutParams.
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-2, -2);
        subtitleParams.topMargin = (int) (5.0f * density);
        container.addView(subtitleView, subtitleParams);

        // Stats bar
        LinearLayout statsBar = new LinearLayout(ctx);
        statsBar.setOrientation(LinearLayout.HORIZONTAL);
        statsBar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable statsBg = new GradientDrawable();
        statsBg.setColor(0xFF20202A);
        statsBg.setCornerRadius(dp12);
        statsBg.setStroke(strokeWidth, 0xFF2E2E3E);
        statsBar.setBackground(statsBg);
        int dp14 = (int) (14.0f * density);
        int dp10 = (int) (10.0f * density);
        statsBar.setPadding(dp14, dp10, dp14, dp10);
        // The stats bar spans the full container width so its two weighted children can split it.
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, -2);
        statsParams.topMargin = dp12;
        container.addView(statsBar, statsParams);

        // Stat: category count
        String categoryCountStr = String.valueOf(25);
        // The category count shown is the constant 25, the same bound used for summing and
        // matching, not the number of groups rendered below (7). Width 0 with weight 1 gives this
        // stat and the API stat equal halves around the divider.
        statsBar.addView(ApiCatalog.createStatView(ctx, categoryCountStr, "个分类"),
                new LinearLayout.LayoutParams(0, -2, 1.0f));

        // Divider
        View divider = new View(ctx);
        // The divider is a plain View with a solid colour, strokeWidth pixels wide and 24dp tall,
        // with 10dp of space on each side.
        GradientDrawable divBg = new GradientDrawable();
        divBg.setColor(0xFF2E2E3E);
        divider.setBackground(divBg);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(strokeWidth, (int) (24.0f * density));
        divParams.leftMargin = dp10;
        divParams.rightMargin = dp10;
        statsBar.addView(divider, divParams);

        // Stat: API count
        String apiCountStr = String.valueOf(apiCount);
        // Shows the sum computed above; if functionCounts is null it reads 0.
        statsBar.addView(ApiCatalog.createStatView(ctx, apiCountStr, "个 API"),
                new LinearLayout.LayoutParams(0, -2, 1.0f));

        // Scrollable content view
        MaxHeightScrollView contentScroll = new MaxHeightScrollView(ctx);
        // maxHeight is first set to Integer.MAX_VALUE and then replaced by 68% of the display
        // height, truncated; on a 2400px-tall display that is 1632px. requestLayout is called so
        // the new value is used in the next layout pass.
        contentScroll.maxHeight = Integer.MAX_VALUE;
        contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentScroll.setVerticalScrollBarEnabled(false);
        int offsetMargin = (int) (6.0f * density);
        int maxContentHeight = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.68);
        contentScroll.maxHeight = maxContentHeight;
        contentScroll.requestLayout();
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = offsetMargin;
        container.addView(contentScroll, scrollParams);

        // Inner content
        LinearLayout innerContent = new LinearLayout(ctx);
        innerContent.setOrientation(LinearLayout.VERTICAL);
        innerContent.setPadding(0, 0, 0, dp10);
        contentScroll.addView(innerContent);

        // Build categories
        for (int catIdx = 0; catIdx < 7; catIdx++) {
            // Only the first 7 rows of categoryGroups are rendered. Element 0 of each row is the
            // heading text and the remaining elements are entry names.
            String catName = ApiCatalog.categoryGroups[catIdx][0];

            TextView catLabel = new TextView(ctx);
            catLabel.setText(catName);
            catLabel.setTextColor(0xFF7A7A8A);
            catLabel.setTextSize(12.0f);
            LinearLayout.LayoutParams catLabelParams = new LinearLayout.LayoutParams(-2, -2);
            // The first heading sits 6dp below the top of the scroll area, and later headings are
            // 14dp below the tags above them.
            catLabelParams.topMargin = (catIdx == 0) ? offsetMargin : dp14;
            innerContent.addView(catLabel, catLabelParams);

            // Each group gets its own FlowLayout, which holds that group's tags.
            FlowLayout flow = new FlowLayout(ctx, (int) (9.0f * density));
            LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(-1, -2);
            flowParams.topMargin = (int) (8.0f * density);
            innerContent.addView(flow, flowParams);

            int dp7 = (int) (7.0f * density);
            int dp13 = (int) (13.0f * density);
            int dp20 = (int) (20.0f * density);

            // Add tags for each entry in the category (skipping name at index 0)
            for (int entryIdx = 1; entryIdx < ApiCatalog.categoryGroups[catIdx].length; entryIdx++) {
                // Entries are names and are resolved to an index into categoryNames, which is what
                // the count lookup and the tag listener use.
                String entryName = ApiCatalog.categoryGroups[catIdx][entryIdx];
                int categoryIndex = -1;
                // An entry is matched to the first 25 categoryNames by exact equality. An entry with no
                // match is skipped and gets no tag.
                for (int i = 0; i < 25; i++) {
                    if (ApiCatalog.categoryNames[i].equals(entryName)) {
                        categoryIndex = i;
                        break;
                    }
                }
                if (categoryIndex < 0) continue;

                // Same guard as the total: a missing or short functionCounts array gives a count of
                // 0.
                int functionCount = (ApiCatalog.functionCounts != null && categoryIndex < ApiCatalog.functionCounts.length) ? ApiCatalog.functionCounts[categoryIndex] : 0;

                // Each tag is a single-line pill: a 20dp corner radius, 13dp by 7dp padding and
                // the shared border stroke.
                TextView tagView = new TextView(ctx);
                String entryLabel = ApiCatalog.categoryNames[categoryIndex];
                // Two spaces separate the label from the count; a label of 4 characters with count
                // 12 gives "label  12", 8 characters long.
                String countSuffix = "  " + functionCount;
                SpannableString spannable = new SpannableString(entryLabel + countSuffix);
                // The grey span runs from the end of the label to the end of the text, so only the
                // spaces and the count are grey. In the example above it covers indices 4 to 8,
                // while the label keeps the white colour set below.
                spannable.setSpan(new ForegroundColorSpan(0xFF7A7A8A), entryLabel.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tagView.setText(spannable);
                tagView.setTextColor(0xFFFFFFFF);
                tagView.setTextSize(13.0f);
                tagView.setSingleLine(true);

                GradientDrawable tagBg = new GradientDrawable();
                tagBg.setColor(0xFF2A2A3A);
                tagBg.setCornerRadius(dp20);
                tagBg.setStroke(strokeWidth, 0xFF2E2E3E);
                tagView.setBackground(tagBg);
                tagView.setPadding(dp13, dp7, dp13, dp7);

                final int finalCategoryIndex = categoryIndex;
                // The listener receives the dialog and the matched index along with all the shared
                // state, so everything it needs is bound at the moment the tag is built.
                tagView.setOnClickListener(new ApiTagClickListener(dialog, searchBox, finalCategoryIndex, sections, selectedIndex, notBefore, tabs, tabScroll, tabRow, scrollView, density));
                flow.addView(tagView);
            }
        }

        // Hint text
        TextView hintView = new TextView(ctx);
        hintView.setText("点击任意分类，跳转到对应 API");
        hintView.setTextColor(0xFF7A7A8A);
        hintView.setTextSize(11.0f);
        hintView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = (int) (10.0f * density);
        container.addView(hintView, hintParams);

        // The content is given MATCH_PARENT, but the window attributes set below decide the final
        // width and height.
        dialog.setContentView(container, new ViewGroup.LayoutParams(-1, -1));
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background removes the default dialog frame, so the rounded
            // container background is the only visible edge.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 93% of the display width, truncated; a 1080px display gives 1004px.
            // Height -2 lets the window wrap its content, which stays bounded because the tag area
            // has its own height limit.
            layoutParams.width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.93);
            layoutParams.height = -2;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
        dialog.show();
    }
}
