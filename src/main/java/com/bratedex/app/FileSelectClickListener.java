/*
 * Handles the file manager's select-all and batch-delete buttons. Mode 0 fills or empties the
 * adapter's selectedPositions, notifies the adapter, runs onSelectionChanged if it is set, and
 * then refreshes the activity's selection buttons. Other modes collect the selected entries, build
 * a confirmation message that counts folders, the files inside them and plain files, and give the
 * list to a DialogClickListener of kind 4 on the delete button.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

/**
 * Click handler for {@code FileManagerActivity}: mode 0 toggles
 * select-all, any other mode asks to delete the selected entries.
 */
public final class FileSelectClickListener implements View.OnClickListener {
    public final int mode;
    public final FileManagerActivity activity;

    public FileSelectClickListener(FileManagerActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            // Toggle select-all
            if (activity.adapter.selectedPositions.size() == activity.adapter.items.size()) {
                // The selection is cleared only when the selected count equals the item count; any
                // other count selects everything.
                activity.adapter.selectedPositions.clear();
                activity.adapter.notifyDataSetChanged();
                Runnable callback = activity.adapter.onSelectionChanged;
                if (callback != null) {
                    callback.run();
                }
            } else {
                // Indices run from 0 to items.size() - 1, so a list of 3 adds 0, 1 and 2.
                for (int i = 0; i < activity.adapter.items.size(); i++) {
                    activity.adapter.selectedPositions.add(i);
                }
                activity.adapter.notifyDataSetChanged();
                Runnable callback = activity.adapter.onSelectionChanged;
                if (callback != null) {
                    callback.run();
                }
            }
            // This runs after either branch, so the buttons show the new selection.
            activity.updateSelectionButtons();
        } else {
            // Confirm deletion of the selected entries
            ArrayList<FileEntry> selected = new ArrayList<>();
            for (Integer position : activity.adapter.selectedPositions) {
                int index = position;
                // Positions outside the current item list are skipped, so a stale selection does
                // not throw.
                if (index >= 0 && index < activity.adapter.items.size()) {
                    selected.add(activity.adapter.items.get(index));
                }
            }
            // When no valid entry remains, a toast asks the user to pick files and no dialog
            // opens.
            if (selected.isEmpty()) {
                Toast.makeText(activity, "请先选择文件", Toast.LENGTH_SHORT).show();
                return;
            }
            int folderCount = 0, fileCount = 0, totalFileCount = 0;
            for (FileEntry entry : selected) {
                // Entries with isDirectory set are counted as folders and add their contained file
                // count. For example, 2 such entries holding 5 files plus 3 others give "2 folders
                // (5 files) and 3 files".
                if (entry.isDirectory) {
                    folderCount++;
                    totalFileCount += activity.countFiles(entry.file);
                } else {
                    fileCount++;
                }
            }
            StringBuilder msg = new StringBuilder("确定删除 ");
            // Each part of the message appears only when its count is nonzero, and the joining
            // word is added only when both folders and files are present.
            if (folderCount > 0) {
                msg.append(folderCount).append(" 个文件夹");
                if (totalFileCount > 0) msg.append("（含 ").append(totalFileCount).append(" 个文件）");
            }
            if (folderCount > 0 && fileCount > 0) msg.append(" 和 ");
            if (fileCount > 0) msg.append(fileCount).append(" 个文件");
            msg.append("？");
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
            dialog.setTitle("批量删除");
            dialog.setMessage(msg.toString());
            dialog.setPositiveButton("删除", new DialogClickListener(activity, 4, selected));
            dialog.setNegativeButton("取消", null);
            dialog.show();
        }
    }
}
