/*
 * Confirm handler for the image rename dialog: it checks the typed name, adds the stored extension
 * when the name has no image suffix, and renames the file inside its own directory. Each failed
 * check shows a toast and leaves both dialogs open so the name can be edited again. On success it
 * updates the activity's imageName if that image was the one renamed, logs the change, closes the
 * input and outer dialogs, and reopens the image picker.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Locale;

/**
 * ScreenshotAnalyzerActivity 图片重命名对话框的确认按钮监听器
 */
public final class RenameClickListener implements View.OnClickListener
{
    public final Dialog dialog;
    public final EditText nameField;
    public final AlertDialog inputDialog;
    public final ScreenshotAnalyzerActivity activity;
    public final File file;
    public final String extension;
    public final String originalName;

    public RenameClickListener(Dialog dialog, EditText nameField, AlertDialog inputDialog,
                               ScreenshotAnalyzerActivity activity, File file, String extension, String originalName) {
        this.dialog = dialog;
        this.nameField = nameField;
        this.inputDialog = inputDialog;
        this.activity = activity;
        this.file = file;
        this.extension = extension;
        this.originalName = originalName;
    }

    @Override
    public void onClick(View v) {
        int mode = ScreenshotAnalyzerActivity.DEFAULT_MODE;
        ScreenshotAnalyzerActivity a = this.activity;
        String newName = this.nameField.getText().toString().trim();
        if (newName.isEmpty()) {
            Toast.makeText(a, "文件名不能为空", Toast.LENGTH_SHORT).show();
        } else if (newName.contains("/") || newName.contains("\\")) {
            Toast.makeText(a, "文件名不能包含 / 或 \\", Toast.LENGTH_SHORT).show();
        } else if (newName.length() > 64) {
            Toast.makeText(a, "文件名过长", Toast.LENGTH_SHORT).show();
        } else {
            // The suffix test ignores case; with extension ".png", "shot" becomes "shot.png",
            // while "shot.JPG" is kept as typed.
            String authSrc = newName.toLowerCase(Locale.ROOT);
            if (!authSrc.endsWith(".png") && !authSrc.endsWith(".jpg") && !authSrc.endsWith(".jpeg") && !authSrc.endsWith(".bmp")) {
                newName = new StringBuilder(newName).append(this.extension).toString();
            }
            // Compared after the extension step, so with original "a.png" and extension ".png",
            // typing "a" is also reported as unchanged.
            if (newName.equals(this.originalName)) {
                Toast.makeText(a, "名称未改变", Toast.LENGTH_SHORT).show();
            } else {
                File newFile = new File(this.file.getParentFile(), newName);
                if (newFile.exists()) {
                    Toast.makeText(a, "同名文件已存在", Toast.LENGTH_SHORT).show();
                } else if (!this.file.renameTo(newFile)) {
                    Toast.makeText(a, "重命名失败", Toast.LENGTH_SHORT).show();
                } else {
                    if (this.originalName.equals(a.imageName)) {
                        a.imageName = newName;
                    }
                    Toast.makeText(a, "已重命名为: " + newName, Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance().logInfo("图片已重命名: " + this.originalName + " → " + newName);
                    this.inputDialog.dismiss();
                    this.dialog.dismiss();
                    a.showImagePicker();
                }
            }
        }
    }
}
