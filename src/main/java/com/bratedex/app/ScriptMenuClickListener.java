/*
 * Turns one tap in a script's item menu into an action on the hosting MainActivity, using the
 * adapter, search flag and script captured when the menu was built. Renaming, copying, moving and
 * deleting open further dialogs. Each of those hands its result to a separate listener or consumer
 * class.
 */
package com.bratedex.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Items of a script's ⋮ / long-press menu (ScriptListAdapter.showItemMenu): 在文件夹中显示 (search
 * mode only), 重命名, 复制, 移动, 删除. In search mode the list has one more item in front, so
 * which is shifted by one.
 */
public final class ScriptMenuClickListener implements DialogInterface.OnClickListener {
    public final ScriptListAdapter adapter;
    public final boolean isSearch;
    public final ScriptManager.ScriptInfo script;

    public ScriptMenuClickListener(ScriptListAdapter adapter, boolean isSearch, ScriptManager.ScriptInfo script) {
        this.adapter = adapter;
        this.isSearch = isSearch;
        this.script = script;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cast requires the adapter's listener to be a MainActivity; any other host throws
        // ClassCastException here.
        MainActivity activity = (MainActivity) adapter.listener;
        ScriptManager.ScriptInfo s = script;
        // Example: outside search, tapping the first item (which 0, 重命名) gives action 1. In
        // search, which 0 stays 0 (在文件夹中显示).
        int action = isSearch ? which : which + 1;
        switch (action) {
            case 0: {
                // 在文件夹中显示：leave search, open the script's folder and flash its row
                activity.exitSearch();
                activity.navigateTo(s.folder);
                activity.highlightScript(s.id);
                return;
            }
            case 1: {
                EditText input = activity.createDialogInput("脚本名称");
                input.setText(s.name);
                input.setSelectAllOnFocus(true);
                AlertDialog renameDialog = new AlertDialog.Builder(activity)
                        .setTitle("重命名脚本")
                        .setView(input.getParent() != null ? (View) input.getParent() : input)
                        .setPositiveButton("确定", null)
                        .setNegativeButton("取消", null)
                        .create();
                renameDialog.show();
                // An invalid name keeps the dialog open, so the positive button gets its own
                // listener after show().
                renameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new DialogConfirmClickListener(activity, input, s, renameDialog, 3));
                return;
            }
            case 2:
                // The picker gets every folder path and the script's current folder; the
                // consumer's mode is 0 for this copy branch and 1 for move.
                activity.showFolderPicker("复制「" + s.name + "」到", activity.scriptManager.folderPaths(), s.folder,
                        new ScriptCopyMoveConsumer(activity, s, 0));
                return;
            case 3:
                activity.showFolderPicker("移动「" + s.name + "」到", activity.scriptManager.folderPaths(), s.folder,
                        new ScriptCopyMoveConsumer(activity, s, 1));
                return;
            // Action 4 (删除) lands here, as would any larger index.
            default: {
                MaterialAlertDialogBuilder confirm = new MaterialAlertDialogBuilder(activity);
                confirm.setTitle("删除脚本");
                confirm.setMessage("确定删除「" + s.name + "」？运行中的脚本会被停止，它的定时任务也会一并删除。");
                confirm.setPositiveButton("删除", new DeleteConfirmListener(activity, s, ScheduleStore.getInstance(activity), 2));
                confirm.setNegativeButton("取消", null);
                confirm.show();
                return;
            }
        }
    }
}
