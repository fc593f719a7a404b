/*
 * Handles clicks in several dialogs, using actionKind to choose one and the three untyped objects
 * as that dialog's context. One case inserts an image-search snippet into the editor or opens the
 * image in CropActivity. Another deletes a script together with every scheduled task bound to it.
 * Others record a picked script, forward a prompt's OK press, or delete a batch of screenshots and
 * report the counts.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final int actionKind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The constructor takes actionKind last, unlike the order in which the fields are declared.
     */
    public DeleteConfirmListener(Object first, Object second, Object third, int actionKind) {
        this.actionKind = actionKind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (actionKind) {
            case 0:
                ScriptEngine.Bridge.onPromptOkClicked((AtomicReference) first, (EditText) second, (CountDownLatch) third, dialog, which);
                return;
            case 1: {
                EditorActivity activity = (EditorActivity) first;
                String imgName = (String) second;
                File imgFile = (File) third;
                // Both buttons close the image panel before acting.
                activity.imagePanelVisible = false;
                activity.imagePanel.setVisibility(View.GONE);
                // Item 0 inserts a snippet. Any other which value, including a button constant,
                // opens the image for cropping. For the name "a.png" the snippet calls
                // findImage('a.png', 0.8) and clicks at its x and y when a match is found.
                if (which == 0) {
                    String snippet = "var fg = findImage('" + imgName + "', 0.8);\nif (fg) {\n    click(fg.x, fg.y);\n}";
                    activity.resetSnapshotState();
                    activity.editor.insertText(snippet);
                    Toast.makeText(activity, "已插入: " + imgName, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(activity, CropActivity.class);
                    intent.putExtra("image_path", imgFile.getAbsolutePath());
                    activity.imageEditLauncher.launch(intent);
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) first;
                ScriptManager.ScriptInfo item = (ScriptManager.ScriptInfo) second;
                ScheduleStore taskManager = (ScheduleStore) third;
                // The running script is stopped before its stored data is deleted.
                ScriptEngine.stopScript(item.id);
                activity.scriptManager.deleteScript(item.id);
                String scriptId = item.id;
                // Cancel and remove every scheduled task bound to the deleted script
                ArrayList removedIds = new ArrayList<>();
                for (ScheduleManager.ScheduleTask task : (List<ScheduleManager.ScheduleTask>) taskManager.tasks) {
                    if (scriptId.equals(task.scriptId)) {
                        taskManager.cancelAlarm(task.id);
                        removedIds.add(task.id);
                    }
                }
                if (!removedIds.isEmpty()) {
                    ((List) taskManager.tasks).removeIf(new ListFilterPredicate(0, removedIds));
                    // Tasks are saved only when at least one was removed.
                    taskManager.saveTasks();
                }
                int cancelled = removedIds.size();
                activity.refreshList();
                // With two tasks removed the toast reads "已删除（含2个定时任务）". With none it is just
                // "已删除".
                Toast.makeText(activity, "已删除" + (cancelled > 0 ? "（含" + cancelled + "个定时任务）" : ""), Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                int[] sel = (int[]) first;
                TextView tvScriptSelect = (TextView) second;
                List scripts = (List) third;
                // which is the dialog item position, so the items must be listed in the same order as
                // scripts.
                sel[0] = which;
                tvScriptSelect.setText(((ScriptManager.ScriptInfo) scripts.get(which)).name);
                tvScriptSelect.setTextColor(-16185077);
                return;
            }
            default: {
                ScreenshotAnalyzerActivity activity = (ScreenshotAnalyzerActivity) first;
                List toDelete = (List) second;
                Dialog actionDialog = (Dialog) third;
                boolean deletedCurrent = false;
                int deleted = 0;
                // Counts successful deletes. For five files with four deleted the toast reads "已删除
                // 4 张，失败 1 张".
                for (File f : (List<File>) toDelete) {
                    if (f.delete()) {
                        deleted++;
                        // The shown image is matched by file name only, and it is cleared only if
                        // its delete succeeded.
                        if (f.getName().equals(activity.imageName)) {
                            deletedCurrent = true;
                        }
                    }
                }
                if (deletedCurrent) {
                    activity.clearImage();
                }
                String msg = "已删除 " + deleted + " 张";
                Toast.makeText(activity, deleted < toDelete.size() ? msg + "，失败 " + (toDelete.size() - deleted) + " 张" : msg, Toast.LENGTH_SHORT).show();
                AppLogger.getInstance().logInfo("批量删除图片: 成功 " + deleted + "/" + toDelete.size());
                // The action dialog is dismissed before the image picker is shown again.
                actionDialog.dismiss();
                activity.showImagePicker();
                return;
            }
        }
    }
}
