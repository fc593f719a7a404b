package com.bratedex.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashSet;

/**
 * Refreshes the batch-selection controls from shared state. batchMode is a one-element array so
 * other code can flip it.
 */
public final class SelectionUiUpdater implements Runnable {
    public final boolean[] batchMode;
    public final TextView batchButton;
    public final LinearLayout actionBar;
    public final TextView countText;
    public final LinkedHashSet selected;
    public final File[] files;
    public final TextView selectAllButton;
    public final TextView deleteButton;

    public SelectionUiUpdater(boolean[] batchMode, TextView batchButton, LinearLayout actionBar, TextView countText, LinkedHashSet selected, File[] files, TextView selectAllButton, TextView deleteButton) {
        this.batchMode = batchMode;
        this.batchButton = batchButton;
        this.actionBar = actionBar;
        this.countText = countText;
        this.selected = selected;
        this.files = files;
        this.selectAllButton = selectAllButton;
        this.deleteButton = deleteButton;
    }

    @Override
    public final void run() {
        boolean inBatch = this.batchMode[0];
        this.batchButton.setText(inBatch ? "取消" : "批量");
        this.actionBar.setVisibility(inBatch ? View.VISIBLE : View.GONE);
        LinkedHashSet selected = this.selected;
        File[] files = this.files;
        if (inBatch) {
            // For example, 3 of 10 files selected shows "已选 3/10".
            countText.setText("已选 " + selected.size() + "/" + files.length);
        } else {
            countText.setText(new StringBuilder().append(files.length).append("张").toString());
        }
        // The label flips to "取消全选" when the selection size equals the file count, which includes
        // an empty folder with nothing selected.
        this.selectAllButton.setText(selected.size() == files.length ? "取消全选" : "全选");
        this.deleteButton.setText("删除(" + selected.size() + ")");
        // The delete button is dimmed to 40% when nothing is selected. Only its look changes here.
        this.deleteButton.setAlpha(selected.isEmpty() ? 0.4f : 1.0f);
    }
}
