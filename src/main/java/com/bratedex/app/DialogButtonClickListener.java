package com.bratedex.app;

import android.app.Dialog;
import android.view.View;

/** WebViewActivity / ScheduleActivity / ScreenshotAnalyzerActivity 内部各 Dialog 按钮点击监听器 */
public final class DialogButtonClickListener implements View.OnClickListener
{
    public final int buttonIndex;
    public final Dialog dialog;

    /**
     * buttonIndex picks a case below. Values outside 0..6 fall to the default branch.
     */
    public DialogButtonClickListener(Dialog dialog, int buttonIndex) { this.buttonIndex = buttonIndex; this.dialog = dialog; }

    @Override
    public void onClick(View v)
    {
        // Every case, including the default, ends by dismissing the dialog, so a click always
        // closes it.
        switch (this.buttonIndex)
        {
            case 0: this.dialog.dismiss(); break;
            case 1: this.dialog.dismiss(); break;
            case 2: { int x = ScheduleActivity.REQUEST_NONE; this.dialog.dismiss(); break; }
            case 3: { int x = ScheduleActivity.REQUEST_NONE; this.dialog.dismiss(); break; }
            case 4: { int x = ScreenshotAnalyzerActivity.DEFAULT_MODE; this.dialog.dismiss(); break; }
            case 5: { int x = ScreenshotAnalyzerActivity.DEFAULT_MODE; this.dialog.dismiss(); break; }
            case 6: { int x = ScreenshotAnalyzerActivity.DEFAULT_MODE; this.dialog.dismiss(); break; }
            default: { int x = WebViewActivity.DEFAULT_FLAG; this.dialog.dismiss(); break; }
        }
    }
}
