/*
 * Click listener that dismisses the Dialog it was built with; every buttonIndex, including values
 * outside 0 to 6, leads to the same dismiss call, so buttonIndex does not change the outcome.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.view.View;

/** WebViewActivity / ScheduleActivity / ScreenshotAnalyzerActivity 内部各 Dialog 按钮点击监听器 */
public final class DialogButtonClickListener implements View.OnClickListener
{
    public final int buttonIndex;
    /**
     * The only object touched on click.
     */
    public final Dialog dialog;

    public DialogButtonClickListener(Dialog dialog, int buttonIndex) { this.buttonIndex = buttonIndex; this.dialog = dialog; }

    @Override
    public void onClick(View v)
    {
        switch (this.buttonIndex)
        {
            case 0: this.dialog.dismiss(); break;
            case 1: this.dialog.dismiss(); break;
            case 2: this.dialog.dismiss(); break;
            case 3: this.dialog.dismiss(); break;
            case 4: this.dialog.dismiss(); break;
            case 5: this.dialog.dismiss(); break;
            case 6: this.dialog.dismiss(); break;
            default: this.dialog.dismiss(); break;
        }
    }
}
