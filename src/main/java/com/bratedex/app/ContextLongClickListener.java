/*
 * Copies the text of a long-pressed TextView to the system clipboard as plain text and confirms
 * with a short toast. Only kind 0 does this.
 */
package com.bratedex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Long press on the floating panel's log tail (kind 0): copies the shown lines to the clipboard.
 */
public final class ContextLongClickListener implements View.OnLongClickListener {
    public final FloatingControlService service;
    public final int kind;

    public ContextLongClickListener(FloatingControlService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0: {
                // The pressed view must be a TextView, because the cast fails otherwise.
                CharSequence text = ((TextView) v).getText();
                ClipboardManager cm = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("日志", text));
                Toast.makeText(service, "日志已复制", Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press. Other kinds return false and leave it to
                // normal handling.
                return true;
            }
        }
        return false;
    }
}
