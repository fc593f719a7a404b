package com.bratedex.app;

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
        editor.getClass();
        editor.symbolPopupDismissTime = SystemClock.uptimeMillis();
        TextView textView = editor.moreSymbolsButton;
        if (textView != null) {
            textView.setTextColor(-3355444);
        }
        editor.rebuildSymbolBar();
    }
}
