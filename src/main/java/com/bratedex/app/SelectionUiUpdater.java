/*
 * Refreshes the batch-selection controls of an image list from state shared with its creator. That
 * state is the flag in batchMode[0], the selected set and the file array, and it is read again on
 * every run, so the caller changes the state and then runs this to update the views.
 */
package com.bratedex.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashSet;

public final class SelectionUiUpdater implements Runnable {
    public final boolean[] batchMode;
    public final TextView batchButton;
    public final LinearLayout actionBar;
    public final TextView countText;
    public final LinkedHashSet selected;
    public final File[] files;
    public final TextView selectAllButton;
    public final TextView deleteButton;

    public SelectionUiUpdater(boolean[] zArr, TextView textView, LinearLayout linearLayout, TextView textView2, LinkedHashSet linkedHashSet, File[] fileArr, TextView textView3, TextView textView4) {
        this.batchMode = zArr;
        this.batchButton = textView;
        this.actionBar = linearLayout;
        this.countText = textView2;
        this.selected = linkedHashSet;
        this.files = fileArr;
        this.selectAllButton = textView3;
        this.deleteButton = textView4;
    }

    @Override
    public final void run() {
        boolean z2 = this.batchMode[0];
        this.batchButton.setText(z2 ? "取消" : "批量");
        // 0 is VISIBLE and 8 is GONE, so the action bar exists in the layout only during batch
        // mode.
        this.actionBar.setVisibility(z2 ? 0 : 8);
        LinkedHashSet linkedHashSet = this.selected;
        File[] fileArr = this.files;
        TextView textView = this.countText;
        if (z2) {
            // In batch mode the count shows selected over total; 3 selected out of 10 files gives
            // "已选 3/10".
            textView.setText("已选 " + linkedHashSet.size() + "/" + fileArr.length);
        } else {
            // Outside batch mode only the total is shown, for example "10张".
            textView.setText(new StringBuilder().append(fileArr.length).append("张").toString());
        }
        // Everything counts as selected when the set size equals the file count; with no files and
        // an empty set this also shows the deselect label.
        this.selectAllButton.setText(linkedHashSet.size() == fileArr.length ? "取消全选" : "全选");
        this.deleteButton.setText("删除(" + linkedHashSet.size() + ")");
        // The delete button is dimmed to 0.4 alpha when nothing is selected; only its appearance
        // changes.
        this.deleteButton.setAlpha(linkedHashSet.isEmpty() ? 0.4f : 1.0f);
    }
}
