/*
 * Handles clicks on MainActivity controls, with actionKind choosing the action. One opens a menu
 * to create a script or folder. One toggles between selecting every list item and clearing the
 * selection. One collects the checked items and starts an export. Any other value leaves search.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int actionKind;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int actionKind) {
        this.actionKind = actionKind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (actionKind) {
            case 0: {
                String[] items = {"新建脚本", "新建文件夹"};
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                builder.setTitle("新建");
                // The chosen index follows the order of items: 0 for a script, 1 for a folder.
                builder.setItems(items, new MultiActionClickListener(2, activity));
                builder.show();
                return;
            }
            case 1: {
                // Toggle between selecting everything and clearing the selection
                if (activity.scriptAdapter.checkedKeys.size() == activity.scriptAdapter.items.size()) {
                    ScriptListAdapter adapter = activity.scriptAdapter;
                    adapter.checkedKeys.clear();
                    adapter.notifyDataSetChanged();
                    // The selection listener is optional and runs only after the adapter has been
                    // refreshed.
                    Runnable cb = adapter.selectionListener;
                    if (cb != null) cb.run();
                } else {
                    ScriptListAdapter adapter = activity.scriptAdapter;
                    for (Object o : adapter.items) {
                        adapter.checkedKeys.add(ScriptListAdapter.keyOf(o));
                    }
                    adapter.notifyDataSetChanged();
                    Runnable cb = adapter.selectionListener;
                    if (cb != null) cb.run();
                }
                // The export bar is updated in both branches so it reflects the new selection.
                activity.updateExportBar();
                return;
            }
            case 2: {
                ScriptListAdapter adapter = activity.scriptAdapter;
                ArrayList checked = new ArrayList<>();
                // Checked items keep the adapter's display order.
                for (Object o : adapter.items) {
                    if (adapter.checkedKeys.contains(ScriptListAdapter.keyOf(o))) {
                        checked.add(o);
                    }
                }
                // With nothing checked, a toast is shown and export mode stays active.
                if (checked.isEmpty()) {
                    Toast.makeText(activity, "请至少选择一项", Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList scripts = new ArrayList<>();
                    ArrayList folderPaths = new ArrayList<>();
                    for (Object item : checked) {
                        // Folders are exported by path. Every other checked item must be a
                        // ScriptManager.ScriptInfo, or the cast throws.
                        if (item instanceof ScriptManager.FolderInfo) {
                            folderPaths.add(((ScriptManager.FolderInfo) item).path);
                            continue;
                        }
                        scripts.add((ScriptManager.ScriptInfo) item);
                    }
                    // The selection is stored on the activity and export mode is left before
                    // exportLauncher is started with "BrateDex_scripts.rpkg".
                    activity.exportScripts = scripts;
                    activity.exportFolderPaths = folderPaths;
                    activity.exitExportMode();
                    activity.exportLauncher.launch("BrateDex_scripts.rpkg");
                }
                return;
            }
            default: {
                activity.exitSearch();
                return;
            }
        }
    }
}
