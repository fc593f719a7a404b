package com.bratedex.app;

import android.content.DialogInterface;

/**
 * 截图分析页的弹窗按钮：kind 为 0 时进入生成流程，否则清空画布与全部动作。
 */
public final class ScreenshotActionListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final ScreenshotAnalyzerActivity activity;

    public ScreenshotActionListener(ScreenshotAnalyzerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ScreenshotAnalyzerActivity activity = this.activity;
        // kind is fixed when this listener is built, and the dialog's own button index which is
        // ignored. 0 opens the generate dialog. Any other value clears the canvas and every
        // action, then rebuilds the list.
        if (kind == 0) {
            activity.showGenerateDialog();
        } else {
            activity.canvasView.clearMarks();
            activity.actions.clear();
            activity.rebuildActionList();
        }
    }
}
