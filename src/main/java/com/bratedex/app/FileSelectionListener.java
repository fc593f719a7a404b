package com.bratedex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.LinkedHashSet;

/**
 * Handles selection of a screenshot from the picker dialog. In multi-select mode it toggles
 * the file's selection, refreshes the adapter and runs the update callback. In normal mode it
 * dismisses the dialog and opens the chosen screenshot via loadImageFile(File).
 */
public final class FileSelectionListener implements AdapterView.OnItemClickListener {
    public final ScreenshotAnalyzerActivity activity;
    /**
     * These are one-element holders read on every click, so a mode toggle or a replaced adapter or
     * callback takes effect without rebuilding the listener.
     */
    public final boolean[] multiSelectMode;
    public final LinkedHashSet selectedFiles;
    public final File[] files;
    public final BaseAdapter[] adapters;
    public final Runnable[] updateCallbacks;
    public final Dialog dialog;

    public FileSelectionListener(ScreenshotAnalyzerActivity activity, boolean[] multiSelectMode, LinkedHashSet selectedFiles,
                          File[] files, BaseAdapter[] adapters, Runnable[] updateCallbacks, Dialog dialog) {
        this.activity = activity;
        this.multiSelectMode = multiSelectMode;
        this.selectedFiles = selectedFiles;
        this.files = files;
        this.adapters = adapters;
        this.updateCallbacks = updateCallbacks;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        if (multiSelectMode[0]) {
            // position indexes files directly, so the list must show the files in this array's
            // order.
            File f = files[position];
            if (selectedFiles.contains(f)) {
                selectedFiles.remove(f);
            } else {
                selectedFiles.add(f);
            }
            adapters[0].notifyDataSetChanged();
            updateCallbacks[0].run();
        } else {
            // The dialog is dismissed before the chosen file is loaded.
            dialog.dismiss();
            activity.loadImageFile(files[position]);
        }
    }
}
