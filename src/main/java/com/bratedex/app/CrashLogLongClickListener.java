package com.bratedex.app;

import android.view.View;

/**
 * A long press asks for confirmation before a log is deleted. Returning true consumes the press.
 */
public final class CrashLogLongClickListener implements View.OnLongClickListener {
    public final LogListAdapter adapter;
    public final int position;

    @Override
    public final boolean onLongClick(View view) {
        FileItem2 fi = this.item;
        // The directory flag only picks the label used in the dialog text.
        String type = fi.directory ? "崩溃日志" : "脚本日志";
        w2.b_2 builder = new w2.b_2((CrashLogActivity) this.adapter.source);
        builder.i("删除日志");
        builder.f("确定删除此" + type + "？");
        // Kind 0 makes the listener delete this item's file and its row at position.
        builder.h("删除", new ConfirmClickListener(this.position, this.adapter, fi, 0));
        builder.g("取消", null);
        builder.b();
        return true;
    }

    public CrashLogLongClickListener(LogListAdapter adapter, FileItem2 item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    public final FileItem2 item;
}
