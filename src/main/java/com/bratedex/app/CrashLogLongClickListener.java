/*
 * Opens a delete confirmation when a log row is long-pressed. Its delete button hands the captured
 * position, adapter and FileInfo to ConfirmClickListener kind 0, which does the removal.
 */
package com.bratedex.app;

import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class CrashLogLongClickListener implements View.OnLongClickListener {
    public final LogListAdapter adapter;
    public final int position;

    @Override
    public final boolean onLongClick(View view) {
        FileInfo fi = this.item;
        // The crash-log flag only picks the label used in the dialog text.
        String type = fi.crashLog ? "崩溃日志" : "脚本日志";
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((CrashLogActivity) this.adapter.source);
        builder.setTitle("删除日志");
        builder.setMessage("确定删除此" + type + "？");
        builder.setPositiveButton("删除", new ConfirmClickListener(this.position, this.adapter, fi, 0));
        // A null listener just closes the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
        // Returning true consumes the long press so no ordinary click follows it.
        return true;
    }

    public CrashLogLongClickListener(LogListAdapter adapter, FileInfo item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    public final FileInfo item;
}
