/*
 * Runs one small WebViewActivity UI action chosen by mode: 0 shows the activity's progress bar in
 * indeterminate mode, and any other value shows a toast saying cookies were cleared.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.Toast;

/**
 * WebViewActivity 的简单 Runnable：
 *   mode 0: progressBar.setVisibility(VISIBLE); setIndeterminate(true)
 *   其他: Cookie 已清除 toast
 */
public final class WebViewActionRunnable implements Runnable {

    public final int mode;
    public final WebViewActivity activity;

    public WebViewActionRunnable(WebViewActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        WebViewActivity host = activity;
        switch (mode) {
            case 0:
                host.progressBar.setVisibility(View.VISIBLE);
                // In indeterminate mode the bar animates without a progress value.
                host.progressBar.setIndeterminate(true);
                break;
            default:
                Toast.makeText(host, "Cookie 已清除", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
