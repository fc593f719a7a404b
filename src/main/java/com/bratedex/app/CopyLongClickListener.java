/*
 * Copies a value from ScreenshotAnalyzerActivity to the clipboard on long-press, with the value
 * chosen by kind. Kind 0 takes the text between the first '(' and the first ')' of coordText, and
 * any other kind copies hexText whole if it is non-empty. The long-press is always reported as
 * consumed, even when nothing is copied.
 */
package com.bratedex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class CopyLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final ScreenshotAnalyzerActivity activity;

    public CopyLongClickListener(ScreenshotAnalyzerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        int kind = this.kind;
        ScreenshotAnalyzerActivity activity = this.activity;
        switch (kind) {
            case 0: {
                String text = activity.coordText.getText().toString();
                // Only the first '(' and the first ')' are used; "pos (120, 340)" copies "120,
                // 340".
                int start = text.indexOf('(');
                int end = text.indexOf(')');
                // If either bracket is missing, or ')' comes before '(', nothing is copied and no
                // toast appears. Empty brackets copy an empty string.
                if (start >= 0 && end > start) {
                    String coords = text.substring(start + 1, end);
                    ClipboardManager clipMgr = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipMgr.setPrimaryClip(ClipData.newPlainText("坐标", coords));
                    Toast.makeText(activity, "已复制: " + coords, Toast.LENGTH_SHORT).show();
                }
                // Returns true even when nothing was copied, so the long-press never falls through
                // to other handlers.
                return true;
            }
            default: {
                String color = activity.hexText.getText().toString();
                // An empty hex field is skipped silently.
                if (!color.isEmpty()) {
                    ClipboardManager clipMgr2 = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipMgr2.setPrimaryClip(ClipData.newPlainText("颜色", color));
                    Toast.makeText(activity, "已复制: " + color, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
    }
}
