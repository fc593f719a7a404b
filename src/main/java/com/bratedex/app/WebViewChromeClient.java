/*
 * WebChromeClient that shows the activity's progress bar while progress is below 100 and hides it
 * at 100, and copies each received title into currentTitle and the address bar.
 */
package com.bratedex.app;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** WebViewActivity 的 WebChromeClient 实现，控制进度条显示并同步页面标题 */
public final class WebViewChromeClient extends WebChromeClient
{
    public final WebViewActivity activity;

    public WebViewChromeClient(WebViewActivity activity) { this.activity = activity; }

    @Override
    public void onProgressChanged(WebView view, int progress)
    {
        WebViewActivity a = this.activity;
        if (progress < 100) { a.progressBar.setVisibility(View.VISIBLE); a.progressBar.setProgress(progress); }
        else a.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedTitle(WebView v, String title)
    {
        WebViewActivity a = this.activity;
        a.currentTitle = title;
        // Skipped while the address bar has focus, so text being typed is not overwritten.
        if (!a.urlEditText.isFocused()) a.urlEditText.setText(title);
    }
}
