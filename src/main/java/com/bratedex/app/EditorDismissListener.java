/*
 * When the symbol popup is dismissed, records the dismissal time as uptime milliseconds on the
 * editor. If the more-symbols button exists, its text is set back to light gray, and the symbol
 * bar is then rebuilt.
 */
package com.bratedex.app;

import android.graphics.Color;
import android.os.SystemClock;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class EditorDismissListener implements PopupWindow.OnDismissListener {

    public final EditorActivity editor;

    public EditorDismissListener(EditorActivity editor) {
        this.editor = editor;
    }

    @Override
    public final void onDismiss() {
        EditorActivity editor = this.editor;
        editor.symbolPopupDismissTime = SystemClock.uptimeMillis();
        TextView textView = editor.moreSymbolsButton;
        if (textView != null) {
            textView.setTextColor(Color.LTGRAY);
        }
        editor.rebuildSymbolBar();
    }
}
