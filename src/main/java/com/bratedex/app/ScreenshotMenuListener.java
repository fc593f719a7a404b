/*
 * Handles choices from dialogs about one image file. In mode 0 it serves a menu: item 0 copies the
 * file name to the clipboard, item 1 opens a rename dialog handed to AnalyzerShowListener, and any
 * other item asks for delete confirmation. The confirm button gets a new instance in mode 1. That
 * instance deletes the file, clears the activity's image if it was the current one, dismisses the
 * menu dialog and reopens the image picker.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public final class ScreenshotMenuListener implements DialogInterface.OnClickListener {
    public final ScreenshotAnalyzerActivity activity;
    public final File file;
    public final Dialog dialog;
    /**
     * Picks the branch in onClick: 0 for the menu and any other value for deletion.
     */
    public final int mode;

    public ScreenshotMenuListener(ScreenshotAnalyzerActivity activity, File file, Dialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int selected) {
        int i = mode;
        File targetFile = file;
        ScreenshotAnalyzerActivity activity = this.activity;
        switch (i) {
            case 0: {
                Dialog dlg = this.dialog;
                int i2 = ScreenshotAnalyzerActivity.DEFAULT_MODE;
                if (selected == 0) {
                    ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("图片文件名", targetFile.getName()));
                    Toast.makeText(activity, "已复制: " + targetFile.getName(), Toast.LENGTH_SHORT).show();
                } else if (selected == 1) {
                    String oldName = targetFile.getName();
                    int dotIndex = oldName.lastIndexOf('.');
                    // The extension is kept only when the dot is past position 0, so photo.png
                    // yields .png, while .hidden or a name without a dot yields an empty string.
                    String extension = dotIndex > 0 ? oldName.substring(dotIndex) : "";
                    float density = activity.getResources().getDisplayMetrics().density;
                    EditText input = new EditText(activity);
                    input.setText(oldName);
                    if (dotIndex > 0) {
                        // Preselecting only the base name lets typing replace it while keeping the
                        // extension; for photo.png, dotIndex 4 selects photo.
                        input.setSelection(0, dotIndex);
                    } else {
                        input.setSelection(0, oldName.length());
                    }
                    LinearLayout container = new LinearLayout(activity);
                    // Gives 16 dp side padding and 8 dp top padding in pixels; at density 2.0 that
                    // is 32 and 16.
                    int padding = (int) (density * 16.0f);
                    container.setPadding(padding, (int) (density * 8.0f), padding, 0);
                    container.addView(input, new LinearLayout.LayoutParams(-1, -2));
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle("重命名");
                    builder.setView(container);
                    // The buttons get null listeners here, and the pieces they need go to
                    // AnalyzerShowListener, which runs when the dialog is shown.
                    builder.setPositiveButton("确定", null);
                    builder.setNegativeButton("取消", null);
                    AlertDialog dialog2 = builder.create();
                    dialog2.setOnShowListener(new AnalyzerShowListener(dlg, input, dialog2, activity, targetFile, extension, oldName));
                    dialog2.show();
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle("删除图片");
                    builder.setMessage("确定删除 " + targetFile.getName() + " ？\n删除后不可恢复。");
                    // Passes the menu dialog along so the delete branch can dismiss it after
                    // success.
                    builder.setPositiveButton("删除", new ScreenshotMenuListener(activity, targetFile, dlg, 1));
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
                break;
            }
            default: {
                int i3 = ScreenshotAnalyzerActivity.DEFAULT_MODE;
                // When delete() returns false, only a failure toast appears and both the menu and
                // the picker state stay as they are.
                if (targetFile.delete()) {
                    // The match is by file name against activity.imageName, which decides both the
                    // toast text and whether the shown image is cleared.
                    boolean equals = targetFile.getName().equals(activity.imageName);
                    Toast.makeText(activity, (equals ? "已删除当前截图: " : "已删除: ") + targetFile.getName(), Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance().logInfo("图片已删除: " + targetFile.getAbsolutePath());
                    if (equals) {
                        activity.clearImage();
                    }
                    // Dismisses the menu dialog carried over from mode 0, then reopens the image
                    // picker.
                    this.dialog.dismiss();
                    activity.showImagePicker();
                } else {
                    Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
