/*
 * Handles the results of activities launched from the editor and two editor events, picking the
 * behaviour by the action number fixed at construction. Action 0 copies a picked image into the
 * app's images folder, 4 inserts a findImage snippet for a cropped image, 2 takes a screen-capture
 * grant and starts DeviceService, and any other value inserts returned generated code. For the
 * editor callbacks, action 1 reacts to scrolling and 3 to taps. Every branch works on the shared
 * EditorActivity: its popups, editor, snapshot state, image list and run-after-grant flag.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult>, EditorScrollListener, EditorTapListener {
    /**
     * Picks the branch in every callback, so one instance only does real work for the callback its
     * action matches; the others fall through or return.
     */
    public final int action;
    public final EditorActivity activity;

    public ActivityResultHandler(EditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Kind 1: the editor scrolled, so the completion popup no longer sits at the caret and closes.
     */
    @Override
    public final void onEditorScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only the completion popup is closed on scroll; the symbol popup is left as it is.
        if (action == 1 && activity.completionPopup != null && activity.completionPopup.showing) {
            activity.completionPopup.dismiss();
        }
    }

    /**
     * Kind 3: a tap in the editor moves the caret, so the completion popup and the symbol popup
     * close.
     */
    @Override
    public final void onEditorTap() {
        if (action != 3) return;
        // The completion popup is dismissed without checking whether it is showing, while the
        // symbol popup is checked with isShowing first.
        if (activity.completionPopup != null) {
            activity.completionPopup.dismiss();
        }
        if (activity.symbolPopup != null && activity.symbolPopup.isShowing()) {
            activity.symbolPopup.dismiss();
        }
    }

    @Override
    public final void onActivityResult(ActivityResult o) {
        int action = this.action;
        EditorActivity activity = this.activity;
        // Cases 0, 2 and 4 are handled explicitly; every other value, including 1 and 3, reaches
        // the generated-code branch in default.
        switch (action) {
            case 0: {
                ActivityResult result = o;
                // A cancelled pick, a null intent or a null URI all end the branch silently, with
                // no toast.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri sourceUri = data.getData();
                        if (sourceUri != null) try {
                            // 获取原始文件名
                            String originalName = activity.getFileNameFromUri(sourceUri);
                            // Passing the name through File.getName drops any path part, so
                            // "a/b/photo.png" becomes "photo.png" and the copy stays inside
                            // imagesDir.
                            if (originalName != null) {
                                originalName = new File(originalName).getName();
                            }
                            // Empty, "." and ".." cannot serve as file names, so they get a
                            // timestamped name with a .png extension instead.
                            if (originalName == null || originalName.isEmpty()
                                    || originalName.equals(".") || originalName.equals("..")) {
                                originalName = "imported_" + System.currentTimeMillis() + ".png";
                            }
                            // 自动去重
                            File imagesDir = new File(activity.getExternalFilesDir(null), "images");
                            if (!imagesDir.exists()) imagesDir.mkdirs();
                            File destFile = new File(imagesDir, originalName);
                            // Suffixes go before the last dot: if "photo.png" and "photo_1.png"
                            // both exist, the loop tries "photo_1.png", then settles on
                            // "photo_2.png". A name without a dot gets the suffix at the end.
                            if (destFile.exists()) {
                                int dot = originalName.lastIndexOf('.');
                                String baseName = dot >= 0 ? originalName.substring(0, dot) : originalName;
                                String ext = dot >= 0 ? originalName.substring(dot) : "";
                                int suffix = 1;
                                while (destFile.exists()) {
                                    destFile = new File(imagesDir, baseName + "_" + suffix + ext);
                                    suffix++;
                                }
                            }
                            // 复制文件到目标路径
                            try (InputStream sourceStream = activity.getContentResolver().openInputStream(sourceUri)) {
                                // The early return skips the success toast, the log entry and the
                                // image reload.
                                if (sourceStream == null) {
                                    Toast.makeText(activity, "导入失败: 无法读取文件", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                try (FileOutputStream destStream = new FileOutputStream(destFile)) {
                                    byte[] buffer = new byte[8192];
                                    int read;
                                    // Copies in 8 KB chunks until read reports no more bytes.
                                    while ((read = sourceStream.read(buffer)) > 0) {
                                        destStream.write(buffer, 0, read);
                                    }
                                }
                            }

                            // The toast and log use the final deduplicated name, which may differ
                            // from the picked file's name.
                            Toast.makeText(activity, "已导入: " + destFile.getName(), Toast.LENGTH_SHORT).show();
                            AppLogger.getInstance().logInfo("图片已导入: " + destFile.getAbsolutePath());
                            // 刷新图片面板
                            activity.loadImages();
                        } catch (Exception e) {
                            // Any failure in naming, directory creation or copying lands here and
                            // the image list is not reloaded.
                            Toast.makeText(activity, "导入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            AppLogger.getInstance().logError("图片导入失败: " + e.getMessage());
                        }
                    }
                }
                return;
            }
            case 4: {
                ActivityResult result = o;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // Without a cropped_path extra nothing is inserted and the image list is
                        // not reloaded.
                        String croppedPath = data.getStringExtra("cropped_path");
                        if (croppedPath != null) {
                            File cropFile = new File(croppedPath);
                            // Only the file name goes into the snippet, not the full path, with
                            // 0.8 as findImage's second argument.
                            String snippet = "var fg = findImage('" + cropFile.getName() + "', 0.8);\n"
                                    + "if (fg) {\n"
                                    + "    click(fg.x, fg.y);\n"
                                    + "}";
                            // The insertion starts its own undo step, as in the other insert paths.
                            activity.resetSnapshotState();
                            activity.editor.insertText(snippet);
                            Toast.makeText(activity, "已裁剪并插入: " + cropFile.getName(), Toast.LENGTH_SHORT).show();
                            activity.loadImages();
                        }
                    }
                }
                return;
            }
            case 2: {
                ActivityResult result = o;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // The grant intent and result code are handed to DeviceService before the
                        // service is started, so the service can find them once it runs.
                        DeviceService.grantProjection(data, result.getResultCode());
                        Intent serviceIntent = new Intent(activity, DeviceService.class);
                        ContextCompat.startForegroundService(activity, serviceIntent);
                        Toast.makeText(activity, "屏幕截图已授权", Toast.LENGTH_SHORT).show();
                        // When runAfterCaptureGrant is set, the run (task 6) follows 300 ms later.
                        if (activity.runAfterCaptureGrant) {
                            activity.mainHandler.postDelayed(new EditorTaskRunnable(activity, 6), 300);
                        }
                        return;
                    }
                }
                // A cancelled result and a missing intent both end here, and both clear
                // runAfterCaptureGrant.
                Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
                activity.runAfterCaptureGrant = false;
                return;
            }
            // Empty or missing generated_code inserts nothing and shows no toast.
            default: {
                ActivityResult result = o;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        String generatedCode = data.getStringExtra("generated_code");
                        if (generatedCode != null && !generatedCode.isEmpty()) {
                            activity.resetSnapshotState();
                            activity.editor.insertText(generatedCode);
                            Toast.makeText(activity, "已插入生成的代码", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
}
