/*
 * Runs one of two actions chosen at construction: mode 0 opens the generate dialog, and any other
 * mode clears the canvas marks and the action list, then rebuilds the list view. The dialog's own
 * which argument is ignored.
 */
package com.bratedex.app;

import android.content.DialogInterface;

/**
 * 截图分析页的弹窗按钮：which 为 0 时进入生成流程，否则清空画布与全部动作。
 */
public final class ScreenshotActionListener implements DialogInterface.OnClickListener {

    public final int which;
    public final ScreenshotAnalyzerActivity activity;

    public ScreenshotActionListener(ScreenshotAnalyzerActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dlg, int w) {
        int defaultMode = which;
        ScreenshotAnalyzerActivity activity = this.activity;
        if (defaultMode == 0) {
            activity.showGenerateDialog();
        } else {
            activity.canvasView.clearMarks();
            activity.actions.clear();
            activity.rebuildActionList();
        }
    }
}
