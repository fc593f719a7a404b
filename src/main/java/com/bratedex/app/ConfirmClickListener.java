/*
 * Runs the positive button of a confirm dialog, with two jobs picked by kind. Kind 0 deletes a log
 * file and removes its row from CrashLogActivity's list through LogListAdapter. Any other kind
 * removes a folder subtree from ScriptRepository, either lifting its scripts to the parent folder
 * or deleting them with their .js files, then saves folders and scripts and refreshes
 * MainActivity. The four inputs are set once in the constructor and read only in onClick.
 */
package com.bratedex.app;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 expects owner to be a LogListAdapter, item a FileInfo and index a row position.
        // Every other kind expects a MainActivity, a FolderInfo and a choice number, and the casts
        // fail otherwise.
        switch (this.kind) {
            case 0: {
                LogListAdapter adapter = (LogListAdapter)this.owner;
                FileInfo fi = (FileInfo)this.item;
                int pos = this.index;
                fi.file.delete();
                CrashLogActivity activity = (CrashLogActivity)adapter.source;
                // The list entry and the adapter row are removed at the same position, so the two
                // stay aligned. The range change rebinds the rows that moved up, since their
                // long-click listeners hold positions captured when they were created.
                activity.logs.remove(pos);
                adapter.notifyItemRemoved(pos);
                adapter.notifyItemRangeChanged(pos, activity.logs.size());
                activity.updateEmptyState();
                break;
            }
            default: {
                MainActivity act = (MainActivity)this.owner;
                ScriptManager.FolderInfo folder = (ScriptManager.FolderInfo)this.item;
                int choice = this.index;
                ScriptRepository sm = act.scriptManager;
                final String fpath = folder.path;
                String mode;
                // A choice above 0 deletes the scripts, and 0 or below moves them up one level.
                if (choice > 0) {
                    mode = "delete_scripts";
                } else {
                    mode = "move_up";
                }
                String parentPath = "";
                // For example, "a/b/c" gives the parent "a/b". A top-level folder keeps
                // "" as its parent, the root.
                if (fpath.contains("/")) {
                    parentPath = fpath.substring(0, fpath.lastIndexOf('/'));
                }
                // allFolders collects the folder and each descendant. For fpath "a/b", the prefix
                // "a/b/" takes "a/b/c" but not "a/bc".
                ArrayList allFolders = new ArrayList();
                allFolders.add(fpath);
                String prefix = fpath + "/";
                for (ScriptManager.FolderInfo fs : sm.folders) {
                    if (fs.path.startsWith(prefix)) {
                        allFolders.add(fs.path);
                    }
                }
                // 待删除的脚本先把 folder 置为 null 作为标记
                for (ScriptManager.ScriptInfo script : sm.scripts) {
                    if (allFolders.contains(script.folder)) {
                        if ("move_up".equals(mode)) {
                            // Scripts from nested subfolders also land directly in parentPath,
                            // because those subfolders are removed below.
                            script.folder = parentPath;
                        } else {
                            script.folder = null;
                        }
                    }
                }
                if ("delete_scripts".equals(mode)) {
                    for (ScriptManager.ScriptInfo script : sm.scripts) {
                        if (script.folder == null) {
                            File f = new File(sm.scriptsDir, script.id + ".js");
                            f.delete();
                        }
                    }
                    sm.scripts.removeIf(new NoFolderFilter());
                }
                ((List)sm.folders).removeIf(new ListFilterPredicate(1, allFolders));
                sm.saveFolders();
                sm.saveScripts();
                // A view inside the removed subtree can no longer be shown, so it returns to the
                // root and drops the history.
                if (act.currentPath.equals(folder.path) || act.currentPath.startsWith(folder.path + "/")) {
                    act.folderHistory.clear();
                    act.currentPath = "";
                }
                act.refreshView();
                break;
            }
        }
    }

    public final Object owner;
    public final Object item;
    public final int index;
    public final int kind;

    public ConfirmClickListener(int index, Object owner, Object item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
        this.index = index;
    }
}
