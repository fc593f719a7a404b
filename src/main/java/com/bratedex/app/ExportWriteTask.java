package com.bratedex.app;

import android.net.Uri;
import android.widget.Toast;

import bundle.ExportBundle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Multi-kind background job. kind 5: writes a built .rpkg export (first = MainActivity, second =
 * ExportBundle, third = the document Uri the user picked) on MainActivity.ioExecutor, reports the
 * result in a toast and clears MainActivity.exporting, which MainResultCallback set.
 */
public final class ExportWriteTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ExportWriteTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                MainActivity activity = (MainActivity) first;
                ExportBundle bundle = (ExportBundle) second;
                Uri target = (Uri) third;
                String message;
                try (OutputStream out = activity.getContentResolver().openOutputStream(target, "wt")) {
                    if (out == null) throw new IOException("无法写入文件");
                    // "wt" truncates a document that already exists; writePackage closes the stream.
                    PackageResult result = RpkgArchive.writePackage(bundle, out);
                    StringBuilder sb = new StringBuilder("已导出 ");
                    sb.append(result.scriptCount).append(" 个脚本");
                    if (result.imageCount > 0) sb.append("，").append(result.imageCount).append(" 张图片");
                    // Image references that were not found are named, so the user can fix them.
                    if (!result.items.isEmpty()) {
                        sb.append("\n缺少 ").append(result.items.size()).append(" 张图片: ")
                                .append(android.text.TextUtils.join(", ", result.items));
                    }
                    message = sb.toString();
                } catch (Exception e) {
                    message = "导出失败: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                } finally {
                    activity.exporting.set(false);
                }
                final String text = message;
                activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
                return;
            }
        }
    }
}
