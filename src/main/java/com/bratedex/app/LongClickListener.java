/*
 * Serves five different lists with one long-click class, where kind decides how first and second
 * are cast, so each must be built with matching objects or the cast throws. Kind 0 shows help for
 * a completion entry, kind 1 enters file selection mode, and kinds 2 and 3 confirm deleting an
 * image or a schedule task. Kind 4 copies a region, and the default opens a script's menu. Every
 * branch except a refused kind 1 returns true, consuming the press so no click follows.
 */
package com.bratedex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

// Long-click handler shared by several lists; kind selects the owner and action.
public final class LongClickListener implements View.OnLongClickListener {

    public final int kind;
    public final Object first;
    public final Object second;

    public LongClickListener(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch(kind) {
            case 0:
                CompletionAdapter adapter = (CompletionAdapter) first;
                ItemViewHolder holder = (ItemViewHolder) second;
                // While the holder is being rebound or removed this is NO_POSITION; the press is
                // then consumed with no dialog.
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    CompletionEntry item = (CompletionEntry) adapter.items.get(pos);
                    // Only documented API entries try the help dialog first. If showApiHelpDialog
                    // returns false, or the entry is of any other kind, the generic detail dialog
                    // is shown.
                    if (item.kind == TokenKind.API && item.documented) {
                        boolean showed = ApiCatalog.showApiHelpDialog(adapter.context, item.text);
                        if (!showed) {
                            adapter.showDetailDialog(item);
                        }
                    } else {
                        adapter.showDetailDialog(item);
                    }
                }
                return true;
            case 1:
                FileListAdapter fileAdapter = (FileListAdapter) first;
                RecyclerView.ViewHolder holder2 = (FileViewHolder) second;
                // Acts only outside selection mode and when the adapter has an owner. Otherwise it
                // returns false, so the view's normal long-press handling continues.
                if (!fileAdapter.selectionMode && fileAdapter.owner != null) {
                    int pos2 = holder2.getBindingAdapterPosition();
                    FileManagerActivity activity = (FileManagerActivity) fileAdapter.owner.host;
                    // The mode change goes to the activity's adapter, while the final toggle uses
                    // the adapter this listener was built with.
                    FileListAdapter activityAdapter = activity.adapter;
                    activityAdapter.selectionMode = true;
                    activityAdapter.notifyDataSetChanged();
                    activity.bottomActionBar.setVisibility(View.VISIBLE);
                    float density = activity.getResources().getDisplayMetrics().density;
                    // 56 dp in pixels keeps the last rows scrollable clear of the bar just shown.
                    // At density 2.75 that is (int)154.0 = 154 px, and at 1.5 it is 84 px.
                    int bottomPadding = (int) (56 * density);
                    activity.recyclerView.setPadding(
                            activity.recyclerView.getPaddingLeft(),
                            activity.recyclerView.getPaddingTop(),
                            activity.recyclerView.getPaddingRight(),
                            bottomPadding);
                    activity.updateSelectionButtons();
                    // The pressed row becomes the first selection. This is skipped when its
                    // position is NO_POSITION (-1).
                    if (pos2 >= 0) {
                        fileAdapter.toggleSelection(pos2);
                    }
                    return true;
                }
                return false;
            case 2:
                ImageGridAdapter imageAdapter = (ImageGridAdapter) first;
                File imgFile = (File) second;
                EditorActivity editorActivity = (EditorActivity) imageAdapter.host;
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(editorActivity);
                builder.setTitle("删除图片");
                builder.setMessage("确定删除模板图片 " + imgFile.getName() + " ？");
                // The file is deleted only by DialogClickListener kind 2 after confirmation. The
                // null negative listener just dismisses the dialog.
                builder.setPositiveButton("删除", new DialogClickListener(editorActivity, 2, imgFile));
                builder.setNegativeButton("取消", null);
                builder.show();
                return true;
            case 3:
                ScheduleAdapter scheduleAdapter = (ScheduleAdapter) first;
                ScheduleManager.ScheduleTask task = (ScheduleManager.ScheduleTask) second;
                ScheduleListHost listener = scheduleAdapter.listener;
                // With no listener attached nothing is shown, but the press is still consumed.
                if (listener != null) {
                    ScheduleActivity scheduleActivity = (ScheduleActivity) listener;
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder2 = new com.google.android.material.dialog.MaterialAlertDialogBuilder(scheduleActivity);
                    builder2.setTitle("删除定时任务");
                    builder2.setMessage("确定删除「" + task.name + "」？");
                    builder2.setPositiveButton("删除", new DialogClickListener(scheduleActivity, 7, task));
                    builder2.setNegativeButton("取消", null);
                    builder2.show();

                }
                return true;
            case 4:
                ScreenshotAnalyzerActivity ctx = (ScreenshotAnalyzerActivity) first;
                ActionStep step = (ActionStep) second;
                // Produces left, top, width and height, so x1=100, y1=200, x2=400, y2=260 gives
                // "100, 200, 300, 60".
                String text = step.x1 + ", " + step.y1 + ", " +
                        (step.x2 - step.x1) + ", " + (step.y2 - step.y1);
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("区域信息", text));
                Toast.makeText(ctx, "已复制区域: " + text, Toast.LENGTH_SHORT).show();
                return true;
            default:
                ScriptListAdapter scriptAdapter = (ScriptListAdapter) first;
                ScriptManager.ScriptInfo script = (ScriptManager.ScriptInfo) second;
                // The pressed view is handed over together with the script.
                scriptAdapter.showItemMenu(script, view);
                return true;
        }
    }
}
