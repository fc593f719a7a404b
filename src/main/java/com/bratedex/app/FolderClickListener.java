package com.bratedex.app;

import android.view.View;

import com.bratedex.app.ScriptManager.FolderInfo;

/**
 * Click handler for a folder row.  Modes 0 and 1 hand the folder to the
 * controller, mode 2 shows the folder's action menu, and any other mode
 * enters the folder.
 */
public final class FolderClickListener implements View.OnClickListener {
    public final ScriptListAdapter host;
    public final int mode;
    public final FolderInfo folder;

    public FolderClickListener(ScriptListAdapter host, FolderInfo folder, int mode) {
        this.host = host;
        this.mode = mode;
        this.folder = folder;
    }

    @Override
    public void onClick(View v) {
        // Modes 0 and 1 behave identically.
        if (mode == 0) {
            host.toggleChecked(folder);
        } else if (mode == 1) {
            host.toggleChecked(folder);
        } else if (mode == 2) {
            // Rename / move / delete menu
            MainActivity activity = (MainActivity) host.listener;
            String[] options = {"重命名", "移动", "删除"};
            com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
            dialog.setTitle(folder.name);
            // DialogClickListener kind 6 gets this folder to act on the chosen option.
            dialog.setItems(options, new DialogClickListener(activity, 6, folder));
            dialog.show();
        } else {
            // Enter the folder, remembering the current one
            MainActivity activity = (MainActivity) host.listener;
            String path = folder.path;
            // Push before changing currentPath, so the stack holds the folder being left.
            activity.folderHistory.push(activity.currentPath);
            activity.currentPath = path;
            activity.refreshView();
        }
    }
}
