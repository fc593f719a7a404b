package com.bratedex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/**
 * Copies log text to the clipboard and reports the result, unless the
 * owning panel has been cancelled.
 */
public final class LogCopyRunnable implements Runnable {
    public final LogPanel owner;
    public final String text;
    public final String error;
    public final boolean filtered;
    public final boolean truncated;

    public LogCopyRunnable(LogPanel owner, String text, String error, boolean filtered, boolean truncated) {
        this.owner = owner;
        this.text = text;
        this.error = error;
        this.filtered = filtered;
        this.truncated = truncated;
    }

    @Override
    public void run() {
        // Once the panel is cancelled, neither the clipboard nor any toast is touched.
        if (owner.cancelled) return;
        // A null text means reading failed. The error detail is appended only when one is present.
        if (text == null) {
            Toast.makeText(owner.activity, "读取失败" + (error != null ? "：" + error : ""), Toast.LENGTH_SHORT).show();
            return;
        }
        final String finalText = text;
        ClipboardManager cm = (ClipboardManager)
            owner.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String msg;
        // setPrimaryClip can throw when the text is too large. The catch reports that and returns
        // before the success message.
        try {
            cm.setPrimaryClip(ClipData.newPlainText("日志", finalText));
            // filtered selects the filtered-result wording, and truncated selects the over-size
            // wording and a long toast.
            if (filtered) {
                msg = truncated ? "筛选结果过大，已复制前 30 万字，完整内容请用「打开」"
                            : "已复制筛选后的日志";
            } else {
                msg = truncated ? "日志过大，已复制前 30 万字，完整内容请用「打开」"
                            : "已复制到剪贴板";
            }
        } catch (Exception e) {
            Toast.makeText(owner.activity, "日志超出剪贴板容量，请用「打开」导出完整内容", Toast.LENGTH_LONG).show();
            return;   // skip showing the "copied" toast if we failed
        }
        Toast.makeText(owner.activity, msg, truncated ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
