/*
 * Handles long presses on a screenshot list. In multi-select mode a press toggles the file in the
 * shared selection set and refreshes the list. Otherwise it opens a menu to copy the name, rename
 * or delete, which ScreenshotMenuListener handles. The mode flag, adapter and callback are read
 * from index 0 of one-element arrays at press time, so values the caller changes after building
 * this listener are still seen.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ScreenshotItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final ScreenshotAnalyzerActivity activity;
    public final boolean[] multiSelectMode;
    public final LinkedHashSet selectedFiles;
    public final File[] files;
    public final BaseAdapter[] adapters;
    public final Runnable[] selectionChangedCallbacks;
    public final Dialog actionDialog;

    public ScreenshotItemLongClickListener(ScreenshotAnalyzerActivity activity, boolean[] multiSelectMode, LinkedHashSet selectedFiles, File[] files, BaseAdapter[] adapters, Runnable[] selectionChangedCallbacks, Dialog actionDialog) {
        this.activity = activity;
        this.multiSelectMode = multiSelectMode;
        this.selectedFiles = selectedFiles;
        this.files = files;
        this.adapters = adapters;
        this.selectionChangedCallbacks = selectionChangedCallbacks;
        this.actionDialog = actionDialog;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        ScreenshotAnalyzerActivity analyzer = this.activity;
        if (this.multiSelectMode[0]) {
            // In multi-select mode a long press toggles the selection of the item
            File file = this.files[position];
            Set set = this.selectedFiles;
            // A failed remove means the file was not selected, so it is added instead. One call
            // thus toggles the item.
            if (!set.remove(file)) {
                set.add(file);
            }
            this.adapters[0].notifyDataSetChanged();
            this.selectionChangedCallbacks[0].run();
        } else {
            File file = this.files[position];
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(analyzer);
            builder.setTitle(file.getName());
            builder.setItems(new String[]{"复制文件名", "重命名", "删除图片"}, new ScreenshotMenuListener(analyzer, file, this.actionDialog, 0));
            builder.show();
        }
        // Returning true consumes the long press.
        return true;
    }
}
