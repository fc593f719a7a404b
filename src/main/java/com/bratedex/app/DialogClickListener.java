/*
 * Handles button and list clicks for several unrelated dialogs, dispatching on the action code
 * fixed at construction. Each case casts target and payload to the types that action expects, so
 * the code, target and payload must be created together; a mismatch fails with a
 * ClassCastException on click. The cases cover script prompts, script rename and image deletion in
 * the editor, clipboard copies, bulk file deletion, folder picking, the folder rename/move/delete
 * menu, schedule task deletion, remembering an ignored version, and loading a typed address in the
 * web view.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * 多个弹窗共用的按钮监听，按 action 分派到对应的处理逻辑。
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value not matched by cases 0 to 9 falls through to the
     * address-loading default.
     */
    public final int action;
    public final Object target;
    public final Object payload;

    public DialogClickListener(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Delegates to the script engine's prompt handler, passing the result reference
                // and latch that were stored as target and payload.
                ScriptEngine.Bridge.onPromptCancelClicked((AtomicReference) target, (CountDownLatch) payload, dialog, which);
                break;
            case 1:
                EditorActivity activity = (EditorActivity) target;
                EditText nameInput = (EditText) payload;
                // A blank or whitespace-only entry is replaced by a fixed default name, so the
                // script is never saved with an empty name.
                String name = nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    name = "未命名脚本";
                }
                activity.scriptName = name;
                // The script is stored with the editor's current text first, then the saved name
                // and title are updated before updateModifiedState runs.
                activity.scriptManager.updateScript(activity.scriptId, name, activity.editor.getText().toString());
                activity.savedName = name;
                activity.setTitle(name);
                activity.updateModifiedState();
                break;
            case 2:
                EditorActivity editor = (EditorActivity) target;
                File file = (File) payload;
                boolean deleted = file.delete();
                // The image list is reloaded whether or not the delete succeeded; only the toast
                // text differs.
                editor.loadImages();
                Toast.makeText(editor, deleted ? "已删除" : "删除失败", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Context context = (EditorActivity) target;
                String prompt = (String) payload;
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // Unlike action 9, the confirmation toast below is shown even when no
                    // clipboard service is returned.
                    cm.setPrimaryClip(ClipData.newPlainText("BrateDex 提示词", prompt));
                }
                Toast.makeText(context, "已复制，粘贴到 AI 对话里发送即可", Toast.LENGTH_LONG).show();
                break;
            case 4:
                FileManagerActivity fileManager = (FileManagerActivity) target;
                List items = (List) payload;
                int failCount = 0;
                for (FileEntry item : (List<FileEntry>) items) {
                    // The counts returned by deleteRecursively are summed across all selected
                    // items; the success toast reports the number of selected items, not the
                    // number of files removed.
                    failCount += FileManagerActivity.deleteRecursively(item.file);
                }
                if (failCount > 0) {
                    Toast.makeText(fileManager, "删除完成，" + failCount + " 个文件删除失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(fileManager, "已删除 " + items.size() + " 项", Toast.LENGTH_SHORT).show();
                }
                // Selection mode is left and the listing reloaded in both outcomes.
                fileManager.exitSelectionMode();
                fileManager.loadFiles();
                break;
            case 5:
                Consumer consumer = (Consumer) target;
                List folders = (List) payload;
                // which is the tapped row and is used as an index into the folder list, so that
                // list must be in the same order as the dialog's items.
                consumer.accept((String) folders.get(which));
                break;
            case 6:
                MainActivity mainActivity = (MainActivity) target;
                ScriptManager.FolderInfo folder = (ScriptManager.FolderInfo) payload;
                // Menu rows: 0 renames, 1 moves, 2 deletes; any other row does nothing.
                if (which != 0) {
                    if (which != 1) {
                        if (which == 2) {
                            int scriptCount = mainActivity.scriptManager.countScriptsInFolder(folder.path);
                            // The confirmation text warns about contained scripts when the count
                            // is positive, and the same count is handed to the confirm listener.
                            String msg = scriptCount > 0
                                    ? "文件夹「" + folder.name + "」包含 " + scriptCount + " 个脚本，将一并删除"
                                    : "删除空文件夹「" + folder.name + "」？";
                            AlertDialog.Builder delBuilder = new AlertDialog.Builder(mainActivity);
                            delBuilder.setTitle("删除文件夹");
                            delBuilder.setMessage(msg);
                            delBuilder.setPositiveButton("删除", new ConfirmClickListener(scriptCount, mainActivity, folder, 1));
                            delBuilder.setNegativeButton("取消", null);
                            delBuilder.show();
                            break;
                        }
                    } else {
                        ArrayList moveList = new ArrayList();
                        for (String fp : (ArrayList<String>) mainActivity.scriptManager.folderPaths()) {
                            // Drops the folder itself and its descendants as move targets; for
                            // folder "a/b" this excludes "a/b" and "a/b/c" but keeps "a/bc",
                            // because the prefix test includes the trailing slash.
                            if (!fp.equals(folder.path) && !fp.startsWith(folder.path + "/")) {
                                moveList.add(fp);
                            }
                        }
                        mainActivity.showFolderPicker("移动「" + folder.name + "」到", moveList, null, new FolderMoveConsumer(mainActivity, folder, 1));
                    }
                } else {
                    EditText inputRename = mainActivity.createDialogInput(null);
                    inputRename.setText(folder.name);
                    inputRename.setSelectAllOnFocus(true);
                    AlertDialog.Builder renameBuilder = new AlertDialog.Builder(mainActivity);
                    renameBuilder.setTitle("重命名文件夹");
                    // Uses the input's parent when it has one, so a wrapping container goes into
                    // the dialog instead of the bare field.
                    renameBuilder.setView(inputRename.getParent() != null ? (View) inputRename.getParent() : inputRename);
                    renameBuilder.setPositiveButton("确定", null);
                    renameBuilder.setNegativeButton("取消", null);
                    AlertDialog alertDialog = renameBuilder.create();
                    alertDialog.show();
                    // 替换确定按钮的点击，使输入无效时弹窗不自动关闭
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogConfirmClickListener(mainActivity, inputRename, folder, alertDialog, 2));
                }
                break;
            case 7:
                ScheduleActivity scheduleActivity = (ScheduleActivity) target;
                ScheduleManager.ScheduleTask task = (ScheduleManager.ScheduleTask) payload;
                ScheduleStore store = scheduleActivity.scheduleStore;
                String taskId = task.id;
                // The alarm is cancelled before the task leaves the list; then the list is saved
                // and the adapter is given a freshly sorted list.
                store.cancelAlarm(taskId);
                ((List) store.tasks).removeIf(new ScriptFilterPredicate(taskId, 0));
                store.saveTasks();
                ScheduleAdapter adapter = scheduleActivity.scheduleAdapter;
                adapter.tasks = scheduleActivity.scheduleStore.getSortedTasks();
                adapter.notifyDataSetChanged();
                scheduleActivity.updateEmptyState();
                Toast.makeText(scheduleActivity, "已删除", Toast.LENGTH_SHORT).show();
                break;
            case 8:
                Context promptActivity = (Activity) target;
                String version = (String) payload;
                // Records the payload version under ignored_version in the bratedex_settings
                // preferences; nothing else happens on this button.
                promptActivity.getApplicationContext().getSharedPreferences("bratedex_settings", 0)
                        .edit().putString("ignored_version", version).apply();
                break;
            case 9:
                Context context2 = (WebViewActivity) target;
                String data = (String) payload;
                ClipboardManager cm2 = (ClipboardManager) context2.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm2 != null) {
                    // Here the toast appears only when the clipboard service was available.
                    cm2.setPrimaryClip(ClipData.newPlainText("title", data));
                    Toast.makeText(context2, "已复制", Toast.LENGTH_SHORT).show();
                }
                break;
            default: {
                WebViewActivity webActivity = (WebViewActivity) target;
                EditText input = (EditText) payload;
                String url = input.getText().toString().trim();
                if (!url.isEmpty()) {
                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                        if (url.startsWith("/")) {
                            url = "file://" + url;
                        } else {
                            url = "https://" + url;
                        }
                    }
                    webActivity.webView.loadUrl(url);
                }
                break;
            }
        }
    }
}
